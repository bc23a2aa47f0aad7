/*
 * Static facade over one lazily created instance that connects an app to the lock backend and to
 * the lock hardware over BLE. Each init overload first calls release, then stores the context in
 * several shared singletons, creates a LockApi as the network service, starts a one-shot location
 * refresh and binds BleServiceM. If the adapter is off, it enables it and binds again after 2 s.
 * The lock methods mostly resolve a MAC to a lock through LockManager, then either forward the
 * lock id to the network service or build a BleConnController and run it on a background thread.
 * Failures go to the callback's onError with an ErrorCodes code. BLE operations depend on
 * serviceConnection having set bleService, so init must complete the binding before they can
 * proceed.
 */
package com.cynerix.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.cynerix.ErrorCodes;
import com.cynerix.LockApi;
import com.cynerix.SdkConfig;
import com.cynerix.AccountStore;
import com.cynerix.LockUpdateChecker;
import com.cynerix.Base64Util;
import com.cynerix.DateFormatter;
import com.cynerix.SessionManager;
import com.cynerix.DeviceInfo;
import com.cynerix.BleLog;
import com.cynerix.PrefsUtil;
import com.cynerix.JsonUtil;
import com.cynerix.CardInfo;
import com.cynerix.LockManager;
import com.cynerix.BleConnController;
import com.cynerix.core.bt.service.BleServiceM;
import com.cynerix.core.nw.entity.LockListEntity;
import com.cynerix.core.nw.entity.LockSettings;
import com.cynerix.core.nw.entity.LoginResult;
import com.cynerix.core.nw.it.IService;
import com.cynerix.core.nw.it.OnProgressUpdateListener;
import com.cynerix.core.nw.it.OnResultListener;
import com.cynerix.sdkjni.HzbtJni;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK主调用程式
 *
 */
public class SDKCoreHelper {
    private static final String TAG = SDKCoreHelper.class.getSimpleName();

    /**
     * The single instance that every static method reaches through getInstance. It is assigned
     * only when null, so once created it is never replaced.
     */
    private static SDKCoreHelper instance = null;

    /**
     * Bound to the main looper by each init. Its only use here is the delayed rebind posted when
     * Bluetooth had to be switched on.
     */
    Handler mHandler;


    /**
     * Set by each init before anything else reads it. Every system-service lookup, the BLE binding
     * and the BleConnController constructors use it, so init must run before any other method
     * here.
     */
    public Context context;
    /**
     * Assigned only in serviceConnection.onServiceConnected. The BLE entry points (getLockMac,
     * openLock, syncData, startAuthentication, startFirmwareUpdate) test it for null before
     * touching the hardware.
     */
    public BleServiceM bleService;
    /**
     * The LockApi created by init. Nearly every public method first checks it and reports 6100002
     * while it is null, i.e. before the first init.
     */
    public IService service;
    /**
     * Set only by the init overload that takes a listener. Because release does not clear it, a
     * listener from an earlier init stays in place after a later init(Context).
     */
    public OnResultListener resultListener;

    public static SDKCoreHelper getInstance() {
        // Lazy creation without synchronisation. The first caller creates the instance, and later
        // callers share it.
        if (instance == null)
            instance = new SDKCoreHelper();
        return instance;
    }

    private SDKCoreHelper() {
    }


    /**
     * Public entry used by the delayed runnable in each init to bind the BLE service once the
     * adapter has had time to switch on.
     */
    public static void reconnectBle() {
        bindService();
    }

    /**
     * Binding is asynchronous: this only requests it, and bleService is filled in later by
     * serviceConnection. A NameNotFoundException or ClassNotFoundException is printed and the
     * method returns without binding, leaving bleService unchanged.
     */
    private static void bindService() {
        try {
            BleLog.info(TAG, "bindService");
            // A context for this same package with its code included, so that its class loader can
            // load BleServiceM by name for the explicit Intent.
            Context context = getInstance().context.createPackageContext(
                    getInstance().context.getPackageName(),
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);

            Class serviceClass = context.getClassLoader().loadClass(BleServiceM.class.getName());
            // 绑定 BLE 服务
            Intent serviceIntent = new Intent(context, serviceClass);
            // The bind goes through the stored context rather than the package context. release
            // later unbinds through that same stored context with the same serviceConnection.
            // BIND_AUTO_CREATE creates the service if it is not running.
            getInstance().context.bindService(serviceIntent, getInstance().serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void init(Context context) {
        // Runs first so that a binding and location listener from an earlier init are dropped
        // before the fields are overwritten.
        release();
        getInstance().mHandler = new Handler(context.getMainLooper());
        // Assigned before startLocationUpdates and the Bluetooth lookup below, because both read
        // getInstance().context.
        getInstance().context = context;
        SdkConfig.getInstance().context = context;
        // Default storage root is the app's external files directory. getExternalFilesDir(null) is
        // dereferenced directly, so this overload depends on that directory being available.
        SdkConfig.getInstance().baseDir = context.getExternalFilesDir(null).getAbsolutePath();
        AccountStore.getInstance().context = context;
        // The same native call is made again in release, so it runs on every init.
        HzbtJni.deleteF();
        getInstance().service = new LockApi(context);
        startLocationUpdates();

        final BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getInstance().context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // BluetoothAdapter.enable returns before the adapter is on. Binding is therefore deferred
        // 2000 ms on the main handler instead of being done now.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            getInstance().mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SDKCoreHelper.reconnectBle();
                }
            }, 2000);
        } else {
            // Adapter already on, so the bind is requested immediately.
            bindService();
        }
    }


    /**
     * As init(Context), with the SDK's files under baseDir.
     */
    public static void init(Context context, String baseDir) {
        release();
        getInstance().mHandler = new Handler(context.getMainLooper());
        getInstance().context = context;
        SdkConfig.getInstance().context = context;
        // The caller's path is stored as given, with no check that it exists.
        SdkConfig.getInstance().baseDir = baseDir;
        AccountStore.getInstance().context = context;
        HzbtJni.deleteF();
        getInstance().service = new LockApi(context);
        startLocationUpdates();

        final BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getInstance().context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            // The same enable-then-rebind-after-2000 ms path as init(Context), with an extra error
            // log.
            BleLog.error(TAG, "init bluetoothAdapter.isEnabled = false");
            bluetoothAdapter.enable();
            getInstance().mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SDKCoreHelper.reconnectBle();
                }
            }, 2000);
        } else {
            bindService();
        }
    }

    public static boolean isBleEnable() {
        // Queries the adapter afresh on every call rather than caching it, so it reflects the
        // current radio state.
        BluetoothManager bleManager = (BluetoothManager) getInstance().context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bleManager.getAdapter();
        return bluetoothAdapter.isEnabled();
    }

    /**
     * MD5加密
     * @param byteStr
     * @return
     */
    public static String encryptionMD5(byte[] byteStr)
    {
        // Digests the bytes with MD5 and renders the 16-byte result as lowercase hex.
        MessageDigest messageDigest = null;
        StringBuffer md5StrBuff = new StringBuffer();
        try
        {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(byteStr);
            byte[] byteArray = messageDigest.digest();
            for (int i = 0; i < byteArray.length; i++){
                // Integer.toHexString drops leading zeros, so single-digit bytes get a "0" prefix.
                // For example, byte 0x0A yields "a" and is written as "0a", and byte 0xF3 yields
                // "f3" unchanged. This keeps the result at 32 characters.
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
                else
                    md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            // If MD5 is unavailable, the buffer is still empty, and the method returns "".
            e.printStackTrace();
        }
        return md5StrBuff.toString();
    }

    /**
     * 用于获取当前APP签名的MD5的值
     * @param context
     * @return
     */
    public static String getSignMd5Str(Context context) {
        try {
            // Hashes only the first signature in the array returned for GET_SIGNATURES. If the
            // package name is not found, the method returns "".
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return encryptionMD5(packageInfo.signatures[0].toByteArray());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void init(Context context,OnResultListener resultListener) {
        // Same order as the other overloads, except resultListener is stored right after release
        // and before binding, so onServiceConnected can notify it.
        release();
        getInstance().resultListener = resultListener;
        getInstance().mHandler = new Handler(context.getMainLooper());
        getInstance().context = context;
        SdkConfig.getInstance().context = context;
        SdkConfig.getInstance().baseDir = context.getExternalFilesDir(null).getAbsolutePath();
        AccountStore.getInstance().context = context;
        HzbtJni.deleteF();
        getInstance().service = new LockApi(context);
        startLocationUpdates();

        // Identical Bluetooth enable or bind branch to the two overloads above.
        final BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getInstance().context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            BleLog.error(TAG, "init bluetoothAdapter.isEnabled = false");
            bluetoothAdapter.enable();
            getInstance().mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SDKCoreHelper.reconnectBle();
                }
            }, 2000);
        } else {
            bindService();
        }
    }

    public static void getLoginState(final String account, final OnResultListener callback) {
        // Login state comes only from the stored "isLogin" flag and the current account in
        // AccountStore. No network request is made, and the callback runs on the caller's thread
        // before this returns.
        boolean islogin = PrefsUtil.getBoolean(AccountStore.getInstance().context, "isLogin");
        if (islogin) {
            // Logged in as the same account gives success with a JSON LoginResult. Logged in as a
            // different account gives 6100014. Not logged in gives 6100013.
            if (AccountStore.getInstance().getCurrentUser().equals(account)) {
                final LoginResult lrs = new LoginResult();
                lrs.setStatus(ErrorCodes.getCode(6100001));//6100001 已登录
                lrs.setMessage(ErrorCodes.getMessage(6100001));
                LoginResult.Data data = new LoginResult.Data();
                AccountStore accountStore = AccountStore.getInstance();
                boolean accountVerified = accountStore.isAccountVerified();

                // accountVerified is sent as the string "1" or "0", not as a boolean.
                data.setAccountVerified(accountVerified ? "1" : "0");
                lrs.setData(data);
                callback.onSuccess(JsonUtil.toJson(lrs));
            } else {
                callback.onError(ErrorCodes.getCode(6100014), ErrorCodes.getMessage(6100014));
            }
            return;
        } else {
            callback.onError(ErrorCodes.getCode(6100013), ErrorCodes.getMessage(6100013));
            return;
        }
    }

    /**
     * Discovers a lock by scanning. RealMacCallback receives the result from bleService and
     * delivers it to the callback, and its timeout checker starts before the scan does.
     */
    public static void getLockMac(OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        // If checkEnv returns false, this method still adds its own 6100002 onError after whatever
        // checkEnv did with the callback.
        if (!getInstance().service.checkEnv(callback)) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        // If the BLE service is not bound, this reports 6100009, as openLock does.
        if (getInstance().bleService != null) {
            if (isBleEnable() == false) {
                callback.onError(ErrorCodes.getCode(6100012), ErrorCodes.getMessage(6100012));
                return;
            }
            BleServiceM bleService = getInstance().bleService;
            // Resets the scan and update state left by any earlier scan, connection or DFU, so
            // results from a previous run are not mixed in. scanning is set true before the scan
            // starts.
            bleService.deviceName = "";
            bleService.deviceRssi.clear();
            bleService.foundDevices.clear();
            bleService.dfuRunning = false;
            bleService.connectLaunched = false;
            bleService.scanning = true;
            bleService.verUpdateType = "";
            // A new single-thread executor is created on every call and shut down after its task.
            ExecutorService exec = Executors.newFixedThreadPool(1);
            exec.submit(new Runnable() {
                @Override
                public void run() {
                    RealMacCallback realMacCallback = new RealMacCallback();
                    // Installed on bleService before scanLeDevice runs, so results found by the
                    // scan have a receiver.
                    bleService.realMacCallback=realMacCallback;
                    realMacCallback.setResultListener(callback);
                    realMacCallback.onStartTimeoutChecker();
                    bleService.scanLeDevice(true);
                }
            });
            // shutdown still lets the submitted task run. The executor's thread ends after that
            // one task.
            exec.shutdown();
        } else {
            callback.onError(ErrorCodes.getCode(6100009), ErrorCodes.getMessage(6100009));
        }
    }

    public static void loginFaceCheck(byte[] faceImg, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        // The raw image bytes are sent as Base64 text. The same encoding is used by compareFace
        // and confirmPID.
        String faceImgStr = Base64Util.encode(faceImg);
        getInstance().service.requestLoginByFace(faceImgStr, callback);
    }

    public static void login(String appId, String userId, String userPwd, String authTime, String authSign, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        getInstance().service.requestLogin(appId, userId, userPwd, authTime, authSign, callback);
        // hasListStored is called as soon as requestLogin returns; it is not chained to the login
        // callback.
        getInstance().service.hasListStored();
    }

    public static void loginOut(OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        getInstance().service.requestLoginOut(callback);
        getInstance().service.hasListStored();
        // release runs after the logout request is issued. It unbinds BLE and stops location
        // updates but leaves service set, so later network calls still pass the null check.
        release();
    }

    public static void unbindLock(String mac, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        // Uses the filtered lookup with the "unbind_lock" filter instead of findLockByMac. A lock
        // that the filter rejects is reported as 6100006, the same as an unknown MAC.
        LockListEntity.Lock lock = LockManager.getInstance().findFilteredLockByMac("unbind_lock",mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            return;
        }
        String id = lock.getLockId();
        getInstance().service.requestUnbindLock(id, lock.getOwnerType(), callback);
    }

    public static void getLockOpenRecordList(String mac, String openType, String startDate, String endDate, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        // The plain MAC lookup applies no filter. Only the server-side lock id is sent, and the
        // MAC never reaches the request.
        LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        String id = lock.getLockId();
        getInstance().service.requestLockOpenRecord(id, openType, startDate, endDate, callback);
    }

    public static void getLockAuthRecordList(String mac, String authType, String searchType, String startDate, String endDate, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        String id = lock.getLockId();
        getInstance().service.requestLockAuthRecord(id, authType, searchType, startDate, endDate, callback);
    }

    public static void getLockDetails(String mac, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        getInstance().service.requestLockDetails(lock.getLockId(), callback);
    }

    public static void updateCardName(String mac, String idCardId, String cardName, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        String id = lock.getLockId();
        // The argument order changes here: the request takes the card name before the card id.
        getInstance().service.requestUpdateCardName(id, cardName, idCardId, callback);
    }

    public static void updateLockName(String mac, String lockName, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        } else if ("1".equalsIgnoreCase(lock.getOwnerType())
                || "2".equalsIgnoreCase(lock.getOwnerType())
                || "5".equalsIgnoreCase(lock.getOwnerType())
                || "3".equalsIgnoreCase(lock.getOwnerType())) {
            getInstance().service.requestUpdateLockName(lock.getLockId(), lockName, callback);
            return;
        }
        callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
        BleLog.error(TAG, "lock==null");
        return;
    }

    public static boolean getOfficeMode(String settingsData) {
        // Pure parsing of the caller's settings string. No lock lookup or request is made, so any
        // string accepted by LockSettings works.
        LockSettings lockSettings = new LockSettings(settingsData);
        return lockSettings.isOfficeModeOn();
    }

    public static void setOfficeMode(String mac, String settingsData, boolean turnOffOn, OnResultListener callback) {
        // The caller must pass the lock's current settings string: only the one flag is changed,
        // and all other settings are re-serialised from it and sent in full.
        LockSettings lockSettings = new LockSettings(settingsData);
        lockSettings.setOfficeModeOn(turnOffOn);
        changeLockSettings(mac, lockSettings.getLockSettingsData(), callback);
    }

    public static boolean getPowerSavingMode(String settingsData) {
        LockSettings lockSettings = new LockSettings(settingsData);
        return lockSettings.isPowerSavingModeOn();
    }

    public static void setPowerSavingMode(String mac, String settingsData, boolean turnOffOn, OnResultListener callback) {
        LockSettings lockSettings = new LockSettings(settingsData);
        lockSettings.setPowerSavingModeOn(turnOffOn);
        changeLockSettings(mac, lockSettings.getLockSettingsData(), callback);
    }

    /**
     * The shared path for both setters. It checks the service, finds the lock and applies the same
     * owner-type gate as updateLockName, then sends the whole settings string.
     */
    private static void changeLockSettings(String mac, String settingsData, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        } else if ("1".equalsIgnoreCase(lock.getOwnerType())
                || "2".equalsIgnoreCase(lock.getOwnerType())
                || "5".equalsIgnoreCase(lock.getOwnerType())
                || "3".equalsIgnoreCase(lock.getOwnerType())) {
            getInstance().service.requestChangeLockSettings(lock.getLockId(), settingsData, callback);
            return;
        }
        callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
        BleLog.error(TAG, "lock==null");
        return;
    }


    public static void extendAuth(String mac, String authUserName, String authType, String endDate, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        // The lock id replaces the MAC. The other arguments go to the request unchanged.
        getInstance().service.requestExtendAuth(lock.getLockId(), authUserName, authType, endDate, callback);
    }

    /**
     * 获取省列表
     *
     * @param callback
     */
    public static void getProvince(OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        // Start of the region lookup chain. Like every method below it, this fails fast with
        // 6100002 before init has created the service.
        getInstance().service.requestProvince(callback);
    }

    /**
     * 人脸识别比对
     *
     * @param faceImg
     * @param callback
     */
    public static void compareFace(byte[] faceImg, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        String faceImgStr = Base64Util.encode(faceImg);
        getInstance().service.requestFaceCompare(faceImgStr, callback);
    }

    /**
     * 实名认证
     *
     * @param name
     * @param no
     * @param faceImg
     * @param callback
     */
    public static void confirmPID(String name, String no, byte[] faceImg, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        String faceImgStr = Base64Util.encode(faceImg);
        getInstance().service.requestPidComfirm(name, no, faceImgStr, callback);
    }

    /**
     * 获取市列表
     *
     * @param parentId
     * @param callback
     */
    public static void getCity(String parentId, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        getInstance().service.requestCity(parentId, callback);
    }

    /**
     * 获取县列表
     *
     * @param parentId
     * @param callback
     */
    public static void getDistrict(String parentId, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        getInstance().service.requestDistrict(parentId, callback);
    }

    /**
     * 获取街道列表
     *
     * @param parentId
     * @param callback
     */
    public static void getStreet(String parentId, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        getInstance().service.requestStreet(parentId, callback);
    }

    /**
     * 获取小区列表
     *
     * @param dnCode
     * @param callback
     */
    public static void getCommunity(String dnCode, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        getInstance().service.requestCommunity(dnCode, callback);
    }

    /**
     * 获取地址列表
     *
     * @param parentId
     * @param callback
     */
    public static void getSubDistrict(String parentId, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        getInstance().service.requestSubDistrictByDivision(parentId, callback);
    }

    /**
     * 获取带详细门牌号的地址
     *
     * @param subDistrictCode
     * @param address
     * @param callback
     */
    public static void getSubDistrictWithName(String subDistrictCode, String address, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        // Forwards to requestAddLocationV2 with the sub-district code and the street address text.
        getInstance().service.requestAddLocationV2(subDistrictCode, address, callback);
    }

    /**
     * 获取门锁列表
     *
     * @param callback
     */
    public static void getLockList(OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        getInstance().service.requestLockList(callback);
    }

    /**
     * 获取sys config配置
     *
     * @param callback
     */
    public static void getSysConfig(OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        getInstance().service.requestSysConfig(callback);
    }

    public static void getOffLineLockList(OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        getInstance().service.requestOffLineLockList(callback);
    }

    /**
     * @param mac
     * @param callback
     */
    public static void openLock(String mac, final OnProgressUpdateListener callback) {
        // Unlike syncData, startAuthentication and startFirmwareUpdate, this method does not call
        // checkEnv. The checks run in a fixed order, and the first failure ends the call with its
        // own code.
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        if (getInstance().bleService != null) {
            if (isBleEnable() == false) {
                callback.onError(ErrorCodes.getCode(6100012), ErrorCodes.getMessage(6100012));
                return;
            }
            // The listener is attached to the BLE service before the lock checks. It therefore
            // stays installed even when a later check rejects the call.
            getInstance().bleService.progressListener = callback;
            LockListEntity.Lock lock = LockManager.getInstance().findFilteredLockByMac("lock_open",mac);
            if (lock == null) {
                callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
                BleLog.error(TAG, "lock==null");
                return;
            }
            // Locks that require a verified identity are refused with 6200001 while the account in
            // AccountStore is unverified.
            if (lock.getAuthIdcardNeedRealName().equals("1")
                    && AccountStore.getInstance().isAccountVerified() == false) {
                callback.onError(ErrorCodes.getCode(6200001), ErrorCodes.getMessage(6200001)); // 没有实名
                BleLog.error(TAG, "noReal");
                return;
            }
            // Owner type "2" is refused outright for opening, with 6200002.
            if ("2".equalsIgnoreCase(lock.getOwnerType())) {
                callback.onError(ErrorCodes.getCode(6200002), ErrorCodes.getMessage(6200002));
                BleLog.error(TAG, "抱歉，您对门锁[ " + lock.getLockName() + " ]没有开门权限，请核对确认");
                return;
            }

            if (!LockManager.getInstance().isLongTermValid(lock)) {
                callback.onError(ErrorCodes.getCode(6200003), ErrorCodes.getMessage(6200003));
                BleLog.error(TAG, "isAuthTimeValid false");
                return;
            }

            // Expiry states 1001, 1000 and 1002 map to 6200004, 6200005 and 6200006. State 2 is
            // allowed only for owner type "1", and any other owner type gets 6200006. All other
            // states proceed.
            int expState = lock.getExpiresState();
            if (expState == 1001) {
                callback.onError(ErrorCodes.getCode(6200004), ErrorCodes.getMessage(6200004));
                return;
            } else if (expState == 1000) {
                callback.onError(ErrorCodes.getCode(6200005), ErrorCodes.getMessage(6200005));
                return;
            } else if (expState == 1002) {
                callback.onError(ErrorCodes.getCode(6200006), ErrorCodes.getMessage(6200006));
                return;
            }

            if (expState == 2 && !("1".equalsIgnoreCase(lock.getOwnerType()))) {
                callback.onError(ErrorCodes.getCode(6200006), ErrorCodes.getMessage(6200006));
                return;
            }
            ExecutorService exec = Executors.newCachedThreadPool();
            BleConnController bleConn = new BleConnController(getInstance().context, mac, "lock_open_by_mac");
            // -1 is passed as the auth list number here, while startAuthentication and
            // authIdcardByOcr pass the lock's own list number.
            bleConn.setAuthListNoServer(-1);
            bleConn.lockId = lock.getLockId();
            if (LockManager.getInstance().isVersionSupported(lock.getLockVer())) {
                // The password list number is parsed only for lock versions that
                // isVersionSupported accepts. Integer.valueOf throws NumberFormatException to the
                // caller if the stored value is not an integer.
                int lockPwdListNo = Integer.valueOf(lock.getLockPwdListNo());
                bleConn.setLockPwdListNoServer(lockPwdListNo);
            }
            bleConn.lockSettingsData = lock.getSettingsData();
            bleConn.pendingActionType = "lock_open";

            // BleConnController is run as a Runnable on a new cached pool. Its outcome reaches the
            // caller through the progress listener installed on bleService above.
            exec.execute(bleConn);
        } else {
            callback.onError(ErrorCodes.getCode(6100009), ErrorCodes.getMessage(6100009));
            return;
        }
    }

    /**
     * @param mac
     * @param callback
     */
    public static void syncData(String mac, final OnProgressUpdateListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }

        // Adds the checkEnv check that openLock omits. The lock lookup is unfiltered, and none of
        // openLock's permission or expiry checks apply.
        if (!getInstance().service.checkEnv(callback)) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }

        if (getInstance().bleService != null) {
            if (isBleEnable() == false) {
                callback.onError(ErrorCodes.getCode(6100012), ErrorCodes.getMessage(6100012));
                return;
            }
            getInstance().bleService.progressListener = callback;
            LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);

            if (lock == null) {
                callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
                BleLog.error(TAG, "lock==null");
                return;
            }
            BleLog.error(TAG, "startLockOpen mac=" + mac);

            final BleConnController bleConn = new BleConnController(getInstance().context, mac, "lock_open_by_mac");
            bleConn.setAuthListNoServer(-1);
            // The connection is made like an open, but the pending action is "lock_sync_time".
            // Both list numbers are -1, so no server list number is supplied.
            bleConn.pendingActionType = "lock_sync_time";
            bleConn.lockSettingsData = lock.getSettingsData();
            bleConn.setLockPwdListNoServer(-1);
            bleConn.lockId = lock.getLockId();
            ExecutorService exec = Executors.newCachedThreadPool();
            BleLog.info(TAG, "直接连接方式 同步数据：doConnect exec.execute ");
            exec.execute(bleConn);
        } else {
            callback.onError(ErrorCodes.getCode(6100009), ErrorCodes.getMessage(6100009));
        }

    }

    private static void saveTimestamp() {
        // Starts a session keyed by the current time in milliseconds as a string. Both
        // startAuthentication and startFirmwareUpdate call it before connecting.
        SessionManager.getInstance().init(getInstance().context, String.valueOf(System.currentTimeMillis()));
    }

    public static void authCardA(String mac, String remark, String startDate, String endDate, final OnProgressUpdateListener callback) {
        // The face path is empty, so startAuthentication leaves faceImagePath unset on the
        // controller.
        startAuthentication("lock_auth_card_a", mac, remark, startDate, endDate, "", callback);
    }

    public static void authIdcard(String mac, String remark, String startDate, String endDate, byte[] faceImg, final OnProgressUpdateListener callback) {
        // Clears card data from any earlier authorisation before a new one starts.
        CardInfo.getInstance().clear();
        // The cache key is a 10-character "MMddHHmmss" timestamp with the text of a random int
        // appended, cut to 15 characters. The result is the timestamp followed by the first five
        // characters of the random number.
        String pathPrefix = new SimpleDateFormat("MMddHHmmss",
                Locale.getDefault()).format(new Date());
        Random random = new Random();
        pathPrefix += random.nextInt();
        pathPrefix = pathPrefix.substring(0, 15);
        // The face image is not passed directly. It is cached as Base64 under that key, and the
        // key travels to the controller as faceImagePath.
        AccountStore.getInstance().putCache(pathPrefix, Base64Util.encode(faceImg));

        startAuthentication("lock_auth_idcard", mac, remark, startDate, endDate, pathPrefix, callback);
    }

    public static void authIdcardByOcr(String idcardBin, OnResultListener resultListener) {
        CardInfo cardInfo = CardInfo.getInstance();
        // All data comes from the shared CardInfo, which an earlier step must have filled: ocrData
        // plus mac, dnCode, uid, startDate and endDate. If any is empty, the call ends with
        // 6300001.
        if (TextUtils.isEmpty(cardInfo.ocrData)) {
            resultListener.onError(ErrorCodes.getCode(6300001), ErrorCodes.getMessage(6300001));
            return;
        }
        if (TextUtils.isEmpty(cardInfo.mac)
                || TextUtils.isEmpty(cardInfo.dnCode)
                || TextUtils.isEmpty(cardInfo.uid)
                || TextUtils.isEmpty(cardInfo.startDate)
                || TextUtils.isEmpty(cardInfo.endDate)) {
            resultListener.onError(ErrorCodes.getCode(6300001), ErrorCodes.getMessage(6300001));
            return;
        }
        String mac = cardInfo.mac;
        // Here the lock lookup happens before the service null check, the reverse of the other
        // methods. The lookup reads LockManager's list directly.
        LockListEntity.Lock targetLock = LockManager.getInstance().findLockByMac(mac);
        if (targetLock == null) {
            resultListener.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }

        if (getInstance().service == null) {
            resultListener.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        if (!getInstance().service.checkEnv(resultListener)) {
            resultListener.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The raw OCR string is cached as Base64 under a fixed key, so each call
                    // overwrites the previous value. idcardImg names it for the registration (8003).
                    AccountStore.getInstance().putCache("ocr_idcard_bin", Base64Util.encode(idcardBin.getBytes()));
                    CardInfo.getInstance().idcardImg = "ocr_idcard_bin";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            // The controller's timers and handler need a looper, so it is built on the main thread.
            @Override
            protected void onPostExecute(Void result) {
                try {
                    String actionType = "authzByOCR";
                    // ownerType 1 on CardInfo selects the "-bluetooth" action and authCheckType
                    // "3". Any other value gives "authzByOCR" and "5".
                    if (CardInfo.getInstance().ownerType==1){
                        actionType = "authzByOCR-bluetooth";
                    }
                    // Connects like the other authorisations; the OCR action runs after the key exchange.
                    BleConnController bleConn = new BleConnController(getInstance().context, targetLock.getMac(), "lock_open_by_mac");
                    // Uses the lock's list number. The start date is a fixed 1 rather than a
                    // parsed date.
                    bleConn.setAuthListNoServer(targetLock.getListNo());
                    bleConn.pendingActionType = actionType;
                    bleConn.lockId = targetLock.getLockId();
                    bleConn.startDate = 1;
                    if (CardInfo.getInstance().ownerType==1){
                        bleConn.authCheckType = "3";
                    }else {
                        bleConn.authCheckType = "5";
                    }
                    // Progress and outcome go to this OnResultListener set on the controller.
                    // bleService.progressListener is not touched, and the controller runs on a
                    // plain new Thread.
                    bleConn.resultListener = resultListener;

                    new Thread(bleConn).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }.execute();
    }

    /**
     * The shared path for card and ID-card authorisation. The lock lookup is filtered by the
     * action type itself, so each action can accept a different subset of locks.
     */
    private static void startAuthentication(String actionType, String mac, String remark, String startDate, String endDate, String faceImagePath, final OnProgressUpdateListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        if (!getInstance().service.checkEnv(callback)) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        if (getInstance().bleService != null) {
            if (isBleEnable() == false) {
                callback.onError(ErrorCodes.getCode(6100012), ErrorCodes.getMessage(6100012));
                return;
            }
            getInstance().bleService.progressListener = callback;
            LockListEntity.Lock lock = LockManager.getInstance().findFilteredLockByMac(actionType,mac);
            if (lock == null) {
                callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
                BleLog.error(TAG, "lock==null");
                return;
            }
            BleLog.error(TAG, "startLockOpen mac=" + mac);
            saveTimestamp();

            BleConnController bleConn = new BleConnController(getInstance().context, mac, "lock_open_by_mac");
            bleConn.progressListener = callback;
            // The lock's own list number is passed, unlike openLock's -1. progressListener is set
            // on both the controller and bleService.
            bleConn.setAuthListNoServer(lock.getListNo());
            bleConn.pendingActionType = actionType;
            bleConn.lockId = lock.getLockId();
            bleConn.lockSettingsData = lock.getSettingsData();
            Date dateStart = DateFormatter.parseDate(startDate);
            Date dateEnd = DateFormatter.parseDate(endDate);
            // 开始时间提前15分钟
            int startdate = (int) (dateStart.getTime() / 1000 - 15 * 60);
            // Both bounds are epoch seconds cast to int. For example, a start that parses to
            // 1,700,000,000 s is sent as 1,699,999,100 (900 s earlier), and the end is sent
            // unchanged.
            int endate = (int) (dateEnd.getTime() / 1000);
            bleConn.startDate = startdate;
            bleConn.endDate = endate;
            BleLog.info(TAG, "直接连接方式 授权身份证/钥匙卡：startConnect exec.execute ");
            bleConn.cardAlias = remark;
            bleConn.authIdcardNeedRealName = lock.getAuthIdcardNeedRealName();
            // Set only for ID-card authorisation. The face image is read from the AccountStore
            // cache under this key.
            if (!TextUtils.isEmpty(faceImagePath)) {
                bleConn.faceImagePath = faceImagePath;
            }
            // The lock's owner type decides the check the controller performs.
            bleConn.authCheckType = lock.getOwnerType();
            ExecutorService exec = Executors.newCachedThreadPool();
            exec.execute(bleConn);
        } else {
            callback.onError(ErrorCodes.getCode(6100009), ErrorCodes.getMessage(6100009));
            return;
        }
    }

    public static void bindLock(String mac, String lockName, String addrCode, String locationCode, String address, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        // No lock lookup is made, because the lock is being bound and is not yet in the list. The
        // request takes lockName before mac.
        getInstance().service.requestBindLock(lockName, mac, addrCode, locationCode, address, callback);
    }

    public static void authApp(String mac, String authUserName, String startTime, String endTime, String userNameAlias, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        // Sharing to an app user uses the "lock_share" filter. The other share-management methods
        // below use "manager".
        LockListEntity.Lock lock = LockManager.getInstance().findFilteredLockByMac("lock_share",mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        getInstance().service.requestAuthApp(lock.getLockId(), authUserName, startTime, endTime, userNameAlias, callback);
    }

    public static void authAppDelete(String mac, String authUserName, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findFilteredLockByMac("manager",mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        getInstance().service.requestAuthAppDelete(lock.getLockId(), authUserName, callback);
    }

    public static void authAppList(String mac, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findFilteredLockByMac("manager",mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        getInstance().service.requestAuthAppList(lock.getLockId(), callback);
    }

    public static void authWxList(String mac, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findFilteredLockByMac("manager",mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        getInstance().service.requestAuthWxList(lock.getLockId(), callback);
    }

    public static void authWxDelete(String mac, String authUserName, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findFilteredLockByMac("manager",mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        // Sends the same requestAuthAppDelete as authAppDelete, with the lock id and user name.
        getInstance().service.requestAuthAppDelete(lock.getLockId(), authUserName, callback);
    }

    public static void authWx(String mac, String authUserName, String startTime, String endTime, String userNameAlias, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findFilteredLockByMac("manager",mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        getInstance().service.requestAuthWx(lock.getLockId(), authUserName, startTime, endTime, userNameAlias, callback);
    }

    public static void shareVistorPwd(String mac, String targetUid, String startDate, String endDate, String remark, String pwdType, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        // Besides the lookup, owner type "2" is refused with the generic 6100006. The request
        // takes pwdType before remark, the reverse of this method's parameters.
        if (lock.getOwnerType().equals("2")) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            return;
        }
        getInstance().service.requestShareLongLockPwd(lock.getLockId(), targetUid, startDate, endDate, pwdType, remark, callback);
    }

    public static void deleteVistorPwd(String mac, String lockPwdId, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        getInstance().service.requestDeleteLockShare(lock.getLockId(), lockPwdId, callback);
    }

    public static void updateLongLockPwdStatus(String mac, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        getInstance().service.requestUpdateLongLockPwdStatus(lock.getLockId(), callback);
    }

    public static void getLongLockPwdList(String mac, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findFilteredLockByMac("manager",mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        getInstance().service.requestLongLockPwdList(lock.getLockId(), callback);
    }

    public static void authIdcardList(String mac, String authType, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findFilteredLockByMac("manager",mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        getInstance().service.requestAuthIdcardList(lock.getLockId(), authType, callback);
    }

    public static void authIdcardDelete(String mac, String uid, String dnCode, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findFilteredLockByMac("manager",mac);
        if (lock == null) {
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            BleLog.error(TAG, "lock==null");
            return;
        }
        getInstance().service.requestAuthIdcardDelete(lock.getLockId(), uid, dnCode, callback);
    }

    public static void authManagement(String mac, String ownerType, String authUserName, String startDate, String endDate, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);
        if (lock == null) {
            BleLog.error(TAG, "lock==null");
            callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            return;
        }
        // Unfiltered lookup. The ownerType to grant comes from the caller, not from the lock.
        getInstance().service.requestAuthManagement(lock.getLockId(), ownerType, authUserName, startDate, endDate, callback);
    }

    public static void giveBackManagement(String mac, String removeAll, OnResultListener callback) {
        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }
        LockListEntity.Lock lock = getLockOrError(mac, callback);
        if (lock == null) {
            return;
        }
        getInstance().service.requestGiveBackManagement(lock.getLockId(), removeAll, callback);
    }

    /**
     * Shared lookup that logs on a miss and reports 6100006 only when a callback is given. The
     * boolean update checks pass null so they can simply return false.
     */
    private static LockListEntity.Lock getLockOrError(String mac, OnResultListener callback) {
        LockListEntity.Lock lock = LockManager.getInstance().findLockByMac(mac);
        if (lock == null) {
            BleLog.error(TAG, "lock==null");
            if (callback != null) {
                callback.onError(ErrorCodes.getCode(6100006), ErrorCodes.getMessage(6100006));
            }
            return null;
        }
        return lock;
    }

    public static boolean isBleNeedUpdate(String mac) {
        LockListEntity.Lock lock = getLockOrError(mac, null);
        if (lock == null) return false;
        // A new LockUpdateChecker is built for every call, and only its BLE flag is read.
        return new LockUpdateChecker(getInstance().context, lock).needBleUpdate;
    }

    public static void updateBle(String mac, OnProgressUpdateListener callback) {
        // The three update entry points differ only in the action type passed to
        // startFirmwareUpdate.
        startFirmwareUpdate("lock_ver_update", mac, callback);
    }

    public static boolean isMcuNeedUpdate(String mac) {
        LockListEntity.Lock lock = getLockOrError(mac, null);
        if (lock == null) return false;
        return new LockUpdateChecker(getInstance().context, lock).needMcuUpdate;
    }

    public static void updateMcu(String mac, OnProgressUpdateListener callback) {
        startFirmwareUpdate("lock_ver_update_outlines", mac, callback);
    }

    public static boolean isLoraNeedUpdate(String mac) {
        LockListEntity.Lock lock = getLockOrError(mac, null);
        if (lock == null) return false;
        return new LockUpdateChecker(getInstance().context, lock).needLoraUpdate;
    }

    public static void updateLora(String mac, OnProgressUpdateListener callback) {
        startFirmwareUpdate("lock_ver_update_lora", mac, callback);
    }

    /**
     * Keeps the last two characters after prefixing "00". For example, "3" gives "03", "12" stays
     * "12", "123" gives "23" and "" gives "00".
     */
    private static String padToTwoDigits(String value) {
        String paddedValue = "00" + value;
        int length = paddedValue.length();
        return paddedValue.substring(length - 2, length);
    }

    private static void startFirmwareUpdate(String actionType, String mac, final OnProgressUpdateListener callback) {

        if (getInstance().service == null) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }

        if (!getInstance().service.checkEnv(callback)) {
            callback.onError(ErrorCodes.getCode(6100002), ErrorCodes.getMessage(6100002));
            return;
        }

        if (getInstance().bleService != null) {
            if (isBleEnable() == false) {
                callback.onError(ErrorCodes.getCode(6100012), ErrorCodes.getMessage(6100012));
                return;
            }
            // The lock is looked up only after the service, environment, binding and adapter
            // checks have passed. A miss is reported by getLockOrError.
            LockListEntity.Lock lock = getLockOrError(mac, callback);
            if (lock == null) {
                return;
            }
            getInstance().bleService.progressListener = callback;
            BleLog.error(TAG, "startLockOpen mac=" + mac);
            saveTimestamp();
            // prepareDfu is called before startVerUpdate, and the order is kept. The same entry
            // point serves BLE, MCU and LoRa updates, and only actionType differs between them.
            // The lock's MAC is the DFU address of a config "01" update.
            getInstance().bleService.prepareDfu(mac);
            // The hardware version and the two-digit lock type go with the MAC and action type to
            // bleService. Progress is then reported through the listener set above.
            getInstance().bleService.startVerUpdate(
                    mac, actionType,
                    lock.getHdVer(), padToTwoDigits(lock.getLockType()));
        } else {
            callback.onError(ErrorCodes.getCode(6100009), ErrorCodes.getMessage(6100009));
        }
    }

    /**
     * A failed unbindService does not skip removeUpdates. All exceptions are only printed.
     */
    public static void release() {
        BleLog.debug(TAG, "release");
        try {
            // Called on every release, including the one at the start of each init.
            HzbtJni.deleteF();
            if(getInstance().serviceConnection!=null){
                // The unbind is attempted even if no binding was ever made, and the resulting
                // exception is caught. bleService is not cleared here.
                try {
                    getInstance().context.unbindService(getInstance().serviceConnection);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // locationManager is set only by startLocationUpdates. It stays null if permissions
            // were denied on the first init, so this step is skipped then.
            if(locationManager !=null){
                locationManager.removeUpdates(locationListener);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns false without a provider when both permissions are denied or when neither GPS nor
     * network is enabled. The init methods ignore the return value.
     */
    private static boolean startLocationUpdates() {
        // This returns false when both location permissions are denied. If either is granted, the
        // method goes on and requests location updates.
        if (ActivityCompat.checkSelfPermission(getInstance().context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getInstance().context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        locationManager = (LocationManager) getInstance().context.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are listed. GPS is chosen over network when both are enabled.
        List<String> providers = locationManager.getProviders(true);
        String provider;
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
            Log.i("onLocationChanged", "GPS_PROVIDER");
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
            Log.i("onLocationChanged", "NETWORK_PROVIDER");
        } else {
            BleLog.error(TAG, "请检查网络或GPS是否打开");
            return false;
        }
        // The last known fix seeds DeviceInfo right away, so coordinates exist before any new fix
        // arrives.
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            //地理位置提供器地位置信息不为空时，记录地理位置信息
            String locationMS = "getLastKnownLocation 纬度为：" + location.getLatitude() + ",经度为：" + location.getLongitude();
            DeviceInfo deviceInfo = DeviceInfo.getInstance(getInstance().context);
            deviceInfo.setLatitude(location.getLatitude() + "");
            deviceInfo.setLontitude(location.getLongitude() + "");
            BleLog.info(TAG,locationMS);
        }
        // Updates come at most every 2000 ms or 2 m. locationListener unregisters itself after its
        // first fix, so this acts as a single refresh.
        locationManager.requestLocationUpdates(provider, 2000, 2, locationListener);
        return true;
    }


    public static String getLockNames() {
        StringBuilder strBuf = new StringBuilder();
        // The list always starts with "所有," and every name is followed by a comma, trailing one
        // included. For example, locks A and B give "所有,A,B,", and a null list gives "所有,".
        strBuf.append("所有,");
        List<LockListEntity.Lock> locks = LockManager.getInstance().getLocks();
        if (locks == null)
            return strBuf.toString();
        for (LockListEntity.Lock lock : locks) {
            strBuf.append(lock.getLockName() + ",");
        }
        return strBuf.toString();
    }

    public static String getTag() {
        return TAG;
    }


    /**
     * Static, so one listener serves every init. Each fix overwrites DeviceInfo's latitude and
     * longitude as strings.
     */
    public static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {//当位置发生改变的时候执行
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                String sLat = "纬度=" + latitude;
                String sLong = "经度=" + longitude;
                BleLog.info("onLocationChanged", sLong + " " + sLat);//输出最新的经纬度
                DeviceInfo deviceInfo = DeviceInfo.getInstance(getInstance().context);
                deviceInfo.setLatitude(location.getLatitude() + "");
                deviceInfo.setLontitude(location.getLongitude() + "");
                // Unregisters after the first non-null fix, so DeviceInfo is not updated again
                // until the next init.
                LocationManager locationManager = getLocationManager();
                if (locationManager != null)
                    locationManager.removeUpdates(locationListener);//关掉资源
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static LocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Shared by startLocationUpdates, release and the listener. It is assigned only after the
     * permission check passes.
     */
    private static LocationManager locationManager;

    /**
     * An instance field, so release passes the same object to unbindService that bindService used.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BleLog.info(getTag(), "!!BleServiceM onServiceConnected");
            // The binder is cast to BleServiceM.LocalBinder, which works only for a service bound
            // within this process. This is the only place bleService becomes non-null.
            bleService = ((BleServiceM.LocalBinder) service).getService();
            // Notifies the init listener with an empty string once BLE is ready.
            if (getInstance().resultListener != null)
                getInstance().resultListener.onSuccess("");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs: bleService is left set after a disconnect.
            BleLog.info(getTag(), "!!BleServiceM onServiceDisconnected setBleService=null");
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindingDied(ComponentName name) {
            BleLog.info(getTag(), "onBindingDied");
            // Defers to ServiceConnection's default implementation after logging. No rebind
            // happens here.
            ServiceConnection.super.onBindingDied(name);
        }

    };

    public static String randomUuid() {
        // A fixed run of dashes followed by the 32 hex digits of a random UUID, with its hyphens
        // removed.
        return "--------------------------" + UUID.randomUUID().toString().replace("-","");
    }

    public static String formatChineseDate(String dateStr) {
        String extDateStr = "";
        // 只处理 yyyy-MM-dd 形式的10位日期
        if (!TextUtils.isEmpty(dateStr) && dateStr.length() == 10) {
            extDateStr += dateStr.substring(0, 4) + "年";
            extDateStr += dateStr.substring(5, 7) + "月";
            extDateStr += dateStr.substring(8, 10) + "日";
        }
        return extDateStr;
    }
}
