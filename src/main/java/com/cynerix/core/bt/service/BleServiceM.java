/*
 * Runs as a bound Android service that carries out BLE lock operations and Nordic DFU firmware
 * upgrades, and turns their status texts into calls on a single OnProgressUpdateListener.
 * startVerUpdate looks up the stored update record, checks the package MD5, downloads it through
 * UpdateAsync when it is missing or differs, and then starts a BleConnController on a worker
 * thread through startLockOpenConnect. Status strings posted on EventBus reach onEventMainThread,
 * which forwards them, ends the listener on success or error texts, and starts DFU when the
 * upgrade-mode text arrives. Handler and NwModel results go through handleMessage. onCreate must
 * run first, because it creates the timers, the EventBus registration and the NwModel used later.
 */
package com.cynerix.core.bt.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cynerix.ApiConstants;
import com.cynerix.BaseRunnableTask;
import com.cynerix.BleConnController;
import com.cynerix.BleScanner;
import com.cynerix.CardInfo;
import com.cynerix.CountDownHelper;
import com.cynerix.ErrorCodes;
import com.cynerix.ErrorReporter;
import com.cynerix.HexUtil;
import com.cynerix.LockUpdateInfoDao;
import com.cynerix.LogUtil;
import com.cynerix.SdkConfig;
import com.cynerix.StringResolver;
import com.cynerix.core.RealMacCallback;
import com.cynerix.core.nw.NwModel;
import com.cynerix.core.nw.entity.LockUpdateInfoEntity;
import com.cynerix.core.nw.entity.LongLockPwdSyncEntity;
import com.cynerix.core.nw.it.OnProgressUpdateListener;
import com.cynerix.core.update.CheckLockUpdateService;
import com.cynerix.core.update.dfu.DfuService;
import com.cynerix.vise.baseble.model.BluetoothLeDevice;
import com.cynerix.volley.toolbox.WeakRefHandler;
import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.cynerix.UpdateManager.updateDir;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Implements Handler.Callback so that the handler built with this service can pass its messages to
 * handleMessage.
 */
public class BleServiceM extends Service implements Handler.Callback, ApiConstants {
    /**
     * Built with this service as its Handler.Callback argument, so messages sent to it can land in
     * handleMessage.
     */
    public Handler handler = new WeakRefHandler(this);
    public volatile boolean stopped = false;
    public OnProgressUpdateListener progressListener;
    /**
     * Set by advertiseCallback when advertising fails as unsupported or with too many advertisers,
     * and cleared again on a successful start; the password-sync branch of handleMessage reads it.
     */
    boolean advertisingDisabled = false;
    /**
     * Stored by onCreate and read back through getInstance.
     */
    private static BleServiceM instance;


    public volatile boolean advertising = false;
    public boolean advertiseSupported;
    /**
     * Keeps advertising and advertisingDisabled in step with the outcome of an advertising
     * request.
     */
    public AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            LogUtil.i("BleService", "ADVERTISE_START_SUCCESS");
            advertising = true;
            advertisingDisabled = false;
        }

        @Override
        public void onStartFailure(int errorCode) {
            advertising = false;
            // A failed advertising start also clears connectLaunched, so no connection counts as
            // launched.
            connectLaunched = false;
            LogUtil.i("BleService", "ADVERTISE_START_FAILED:" + errorCode);
            // Only these two error codes mark advertising as disabled; any other failure code
            // leaves the flag as it was, so a later attempt is not blocked.
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                advertisingDisabled = true;
            }
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                advertisingDisabled = true;
            }
        }

    };
    NwModel nwModel;


    /**
     * True from startDfu or the upgrade-mode text until a listener installed by prepareDfu sees
     * completion, abort or error; onEventMainThread reads it to hold back disconnect texts while
     * the lock reboots into DFU mode.
     */
    volatile boolean upgrading = false;
    /**
     * Set only by prepareDfu. In handleMessage it is compared with lockMac as 12 hex digits, and
     * with config "01" it becomes the DFU target.
     */
    String dfuMac;

    /**
     * Initial listener. prepareDfu unregisters it and puts a new one in its place. Unlike that
     * replacement, this one never clears upgrading, and only its onDeviceConnected checks
     * progressListener first.
     */
    public DfuProgressListener dfuListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtil.i("BleService", "onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogUtil.i("BleService", "onDeviceConnected");
            if (progressListener != null) {
                notifyProgress(BleServiceM.this, "设备开始连接");
            }
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtil.i("BleService", "onDfuProcessStarting deviceAddress=" + deviceAddress);

        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogUtil.i("BleService", "onDfuProcessStarted");
            notifyProgress(BleServiceM.this, "设备开始连接");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogUtil.i("BleService", "onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogUtil.d("BleService", "onProgressChanged:" + percent + "%");
            notifyProgress(BleServiceM.this, "升级中..." + percent + "%...");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtil.i("BleService", "onFirmwareValidating");
            notifyProgress(BleServiceM.this, "固件验证");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtil.i("BleService", "onDeviceDisconnecting");
            notifyProgress(BleServiceM.this, "设备正在断开连接");
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogUtil.i("BleService", "onDeviceDisconnected");
            notifyProgress(BleServiceM.this, "设备已经断开");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            LogUtil.i("BleService", "onDfuCompleted 设备升级完成");
            notifyProgress(BleServiceM.this, "设备升级完成");
            // The listener unregisters itself only for the BLE version update action; for the lora
            // or mcu actions it stays registered after the process ends.
            if ("lock_ver_update".equalsIgnoreCase(verUpdateType)) {
                DfuServiceListenerHelper.unregisterProgressListener(BleServiceM.this, dfuListener);
            }
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            LogUtil.i("BleService", "onDfuAborted");
            notifyProgress(BleServiceM.this, "升级失败");
            if ("lock_ver_update".equalsIgnoreCase(verUpdateType)) {
                DfuServiceListenerHelper.unregisterProgressListener(BleServiceM.this, dfuListener);
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            LogUtil.i("BleService", "deviceAddress=" + deviceAddress + " ,error=" + error + ",errorType=" + errorType + ",message=" + message);
            if (TextUtils.isEmpty(message)) {
                notifyProgress(BleServiceM.this, "升级失败");
            } else {
                notifyProgress(BleServiceM.this, "升级失败(" + message + ")");
            }
            if ("lock_ver_update".equalsIgnoreCase(verUpdateType)) {
                DfuServiceListenerHelper.unregisterProgressListener(BleServiceM.this, dfuListener);
            }
        }
    };
    String lockVer = "", mcuVer = "";
    public int scanCount = 0, connectCount = 0;

    String hdVer = "";
    String lockType = "";
    LocalBroadcastManager broadcastManager;
    LockUpdateInfoEntity.UpdateInfo updateInfo;
    public boolean pwdSynced = false;
    public boolean paused = false;
    public boolean syncOnOpen = false;
    public boolean connectLaunched = false;

    public boolean scanning = false, scanDone = false, connectStarted = false;
    boolean stopRequested = false;

    BluetoothAdapter bluetoothAdapter;
    int lastAction = 0, retryLimit = 0, errorCount = 0;

    /**
     * Holds the controller made by startLockOpenConnect; startVerUpdate refuses to start while it
     * reports connected or connecting, and otherwise clears it.
     */
    public BleConnController lockConnection;

    public boolean dfuRunning = false;
    public ArrayMap<String, Integer> deviceRssi = new ArrayMap<>();
    public String finalUnionState;//final union state
    public ArrayMap<String, BluetoothLeDevice> foundDevices = new ArrayMap<>();
    public String deviceName = "";
    public RealMacCallback realMacCallback;
    public boolean autoConnect = false;
    public String connectState;
    public BluetoothLeAdvertiser advertiser;
    private BleScanner bleScanner;
    public BaseRunnableTask currentTask = null;
    long scanStartTime = 0, connectStartTime = 0;

    String lockMac = "";
    /**
     * Action of the operation in progress, set by startVerUpdate. It decides whether DFU listeners
     * unregister, whether disconnect texts are held back, and it prefixes the connect-timeout
     * message.
     */
    public volatile String verUpdateType = "";

    String userType;
    int retryCount = 0, timeoutCount = 0;

    /**
     * Created in onCreate; connectTimer posts a timeout message and scanTimer stops the scan, so
     * both are null until onCreate has run.
     */
    CountDownHelper connectTimer, scanTimer;

    boolean dfuStarted = false;
    boolean dfuReady = false;
    boolean dfuCancelled = false;
    boolean lockOpenRequested = false;
    boolean lockOpenRecorded = false;

    private Object wait = new Object();


    String lockId = "";//锁ID
    String lockSettingsData = "";

    /**
     * Forwards only while a listener is set; once onEventMainThread clears it after success or
     * error, further texts are dropped.
     */
    private void onProgressUpdate(String msg) {
        if (progressListener != null) {
            progressListener.onProgressUpdate(msg);
        }
    }

    /**
     * Call before the DFU starts so that progress reaches the app and the terminal callbacks clear
     * upgrading. Storing mac in dfuMac is what lets the 22001 message and config "01" find the DFU
     * target.
     */
    public final void prepareDfu(String mac) {
        // Unregisters the earlier listener and replaces it with an identical fresh one before
        // registering it, so the unregister calls inside it refer to this new instance.
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuListener);
        dfuListener = new DfuProgressListener() {
            @Override
            public void onDeviceConnecting(String deviceAddress) {
                LogUtil.i("BleService", "onDeviceConnecting");
            }

            @Override
            public void onDeviceConnected(String deviceAddress) {
                LogUtil.i("BleService", "onDeviceConnected");
                notifyProgress(BleServiceM.this, "设备开始连接");
            }

            @Override
            public void onDfuProcessStarting(String deviceAddress) {
                LogUtil.i("BleService", "onDfuProcessStarting deviceAddress=" + deviceAddress);

            }

            @Override
            public void onDfuProcessStarted(String deviceAddress) {
                LogUtil.i("BleService", "onDfuProcessStarted");
                notifyProgress(BleServiceM.this, "设备开始连接");
            }

            @Override
            public void onEnablingDfuMode(String deviceAddress) {
                LogUtil.i("BleService", "onEnablingDfuMode");
            }

            @Override
            public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
                LogUtil.d("BleService", "onProgressChanged:" + percent + "%");
                notifyProgress(BleServiceM.this, "升级中..." + percent + "%...");
            }

            @Override
            public void onFirmwareValidating(String deviceAddress) {
                LogUtil.i("BleService", "onFirmwareValidating");
                notifyProgress(BleServiceM.this, "固件验证");
            }

            @Override
            public void onDeviceDisconnecting(String deviceAddress) {
                LogUtil.i("BleService", "onDeviceDisconnecting");
                notifyProgress(BleServiceM.this, "设备正在断开连接");
            }

            @Override
            public void onDeviceDisconnected(String deviceAddress) {
                LogUtil.i("BleService", "onDeviceDisconnected");
                notifyProgress(BleServiceM.this, "设备已经断开");
            }

            @Override
            public void onDfuCompleted(String deviceAddress) {
                LogUtil.i("BleService", "onDfuCompleted 设备升级完成");
                notifyProgress(BleServiceM.this, "设备升级完成");
                // Clearing upgrading lets later disconnect texts reach the listener again as
                // ordinary errors.
                upgrading = false;
                if ("lock_ver_update".equalsIgnoreCase(verUpdateType)) {
                    DfuServiceListenerHelper.unregisterProgressListener(BleServiceM.this, dfuListener);
                }
            }

            @Override
            public void onDfuAborted(String deviceAddress) {
                LogUtil.i("BleService", "onDfuAborted");
                notifyProgress(BleServiceM.this, "升级失败");
                upgrading = false;
                if ("lock_ver_update".equalsIgnoreCase(verUpdateType)) {
                    DfuServiceListenerHelper.unregisterProgressListener(BleServiceM.this, dfuListener);
                }
            }

            @Override
            public void onError(String deviceAddress, int error, int errorType, String message) {
                LogUtil.i("BleService", "deviceAddress=" + deviceAddress + " ,error=" + error + ",errorType=" + errorType + ",message=" + message);
                if (TextUtils.isEmpty(message)) {
                    notifyProgress(BleServiceM.this, "升级失败");
                } else {
                    notifyProgress(BleServiceM.this, "升级失败(" + message + ")");
                }
                upgrading = false;
                if ("lock_ver_update".equalsIgnoreCase(verUpdateType)) {
                    DfuServiceListenerHelper.unregisterProgressListener(BleServiceM.this, dfuListener);
                }
            }
        };
        DfuServiceListenerHelper.registerProgressListener(this, dfuListener);
        this.dfuMac = mac;
    }


    /**
     * 获取升级的mac地址（末字节加1）
     *
     * @return
     */
    private String getMac() {
        // Builds the colon form first. Example: lockMac "a1b2c3d4e5f6" becomes
        // "A1:B2:C3:D4:E5:F6"; the last octet F6 (246) plus one is 247, written as hex, giving
        // A1:B2:C3:D4:E5 followed by that octet.
        String macFormat = "";
        if (!TextUtils.isEmpty(lockMac) && lockMac.length() == 12) {
            // Writes the uppercased address back into lockMac, so the call changes that field as
            // well as returning a value.
            lockMac = lockMac.toUpperCase();
            int index = 0;
            for (int i = 0; i < 5; i++) {
                macFormat += lockMac.substring(index, index + 2) + ":";
                index += 2;
            }
            macFormat += lockMac.substring(index, index + 2);
        } else {
            // Any lockMac that is not exactly 12 characters gives an empty string, and no
            // increment is done.
            return "";
        }
        // Each of the first five octets takes three characters ("XX:"), so characters 15 to 17
        // hold the sixth octet.
        String lastByteHex = macFormat.substring(15, 17);
        int lastByte = HexUtil.hexStringToInt(lastByteHex);
        lastByte++;
        byte nextByte = HexUtil.intToByte(lastByte);
        String nextByteHex = HexUtil.encodeHex(new byte[]{nextByte});
        String dfuAddress = macFormat.substring(0, 15) + nextByteHex;
        LogUtil.d("BleService", "getMac=" + dfuAddress);
        return dfuAddress;
    }

    /**
     * Returns the instance stored by onCreate, or null if onCreate has not run; the synchronized
     * block assigns nothing.
     */
    private static BleServiceM getInstance() {
        if (null == instance) {
            synchronized (BleServiceM.class) {
                if (null == instance) {
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * Dispatches on msg.what and always returns false, which under Handler.Callback lets the
     * Handler's own handleMessage run afterwards.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            // Reports ErrorCodes entry 6100007 straight to progressListener, which therefore must
            // be set when this message arrives.
            case 22002:
                progressListener.onError(ErrorCodes.getCode(6100007), ErrorCodes.getMessage(6100007));
                break;
            // When lockMac and dfuMac are the same address, the version update is started again
            // through the stored instance. Otherwise DFU starts only if dfuMac is the lock address
            // with its last octet raised by one.
            case 22001:
                if (lockMac.equalsIgnoreCase(dfuMac)) {
                    getInstance().lockId = lockId;
                    // Copies this service's lockId onto the stored instance before restarting the
                    // BLE version update there with the current hdVer and lockType.
                    getInstance().startVerUpdate(lockMac, "lock_ver_update", hdVer, lockType);
                } else {
                    String macAddr = getMac();
                    String dfuMacAddr = "";
                    // Same colon formatting as getMac but without the increment; for example
                    // "a1b2c3d4e5f7" becomes "A1:B2:C3:D4:E5:F7". Any other length leaves the
                    // result empty.
                    if (!TextUtils.isEmpty(dfuMac) && dfuMac.length() == 12) {
                        String upperMac = dfuMac.toUpperCase();
                        int len = 0;
                        for (int i = 0; i < 5; i++) {
                            dfuMacAddr += upperMac.substring(len, len + 2) + ":";
                            len += 2;
                        }
                        dfuMacAddr += upperMac.substring(len, len + 2);
                    }

                    if (macAddr.equalsIgnoreCase(dfuMacAddr)) {
                        dfuStarted = true;
                        // Config "00" sends the DFU to the incremented lock address and "01" to
                        // dfuMac; for any other config dfuStarted is still set, but no DFU starts.
                        if (updateInfo.getConfig().equals("00")) {
                            startDfu(getMac());
                        } else if (updateInfo.getConfig().equals("01")) {
                            startDfu(dfuMac);
                        }

                    }
                }
                break;

            // arg1 of 1 means the open record was uploaded; the flag is set and a local broadcast
            // asks for the device list to refresh. Otherwise a non-empty error text in obj is
            // shown as a toast.
            case NwModel.UPLOAD_LOCK_OPEN_RECORD:
                if (msg.arg1 == 1) {
                    lockOpenRecorded = true;
                    LogUtil.d("BleService", "LoginModel.UPLOAD_LOCK_OPEN_RECORD ");
                    if (broadcastManager != null) {
                        broadcastManager.sendBroadcast(new Intent("com.cynerix.update.device.list.lockopen"));
                    }
                } else {
                    String errorMsg = (String) msg.obj;
                    if (!TextUtils.isEmpty(errorMsg)) {
                        ErrorReporter.showToast(getApplicationContext(), errorMsg);
                    }
                }
                break;

            case NwModel.GET_LONG_LOCK_PWD_SYNC:
                if (msg.arg1 == 1) {
                    LogUtil.d("BleService", "#sucess GET_LONG_LOCK_PWD_SYNC=");
                    LongLockPwdSyncEntity lockPwdSync = (LongLockPwdSyncEntity) msg.obj;
                    // The connection starts only when the server returned non-empty keypad
                    // password data and a lock connection is held; otherwise this is only logged.
                    if (lockPwdSync != null && lockPwdSync.getData() != null && !TextUtils.isEmpty(lockPwdSync.getData().getLockPwdInfo()) && lockConnection != null) {
                        LogUtil.d("BleService", "#GET_LONG_LOCK_PWD_SYNC 获取键盘密码成功");
                        String action = "lock_sync_time";
                        connectLaunched = true;
                        LogUtil.d("BleService", "startConnect @BleServiceM ");
                        // The pending connect timeout is cancelled before the controller runs, so
                        // it cannot post a timeout for this attempt.
                        connectTimer.cancel();
                        if (!TextUtils.isEmpty(action)) {
                            lockConnection.actionType = action;
                        }
                        // Both branches run lockConnection on a new cached thread pool. Only the
                        // advertising branch may reassign actionType, and only when the current
                        // operation is lock_open with syncOnOpen set.
                        if (advertiser != null && bluetoothAdapter.isMultipleAdvertisementSupported() && !advertisingDisabled) {
                            if ("lock_open".equalsIgnoreCase(verUpdateType) && syncOnOpen) {
                                lockConnection.actionType = "lock_sync_time";
                            }
                            Executors.newCachedThreadPool().execute(lockConnection);
                        } else {
                            Executors.newCachedThreadPool().execute(lockConnection);
                        }
                    } else {
                        LogUtil.i("BleService", "#GET_LONG_LOCK_PWD_SYNC=数据为空");
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Stores the static instance, reads the user type saved under "app_user_info", registers for
     * EventBus and creates both timers. Everything else in the service relies on these steps.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        nwModel = new NwModel(this, SdkConfig.getInstance().getRequestQueue(), this);
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        String type = getSharedPreferences("app_user_info", MODE_PRIVATE).getString("user_type", "");
        LogUtil.d("BleService", "getUserType()=" + type);
        userType = type;
        // Paired with the unregister in onUnbind; without it, onEventMainThread would receive no
        // status strings.
        EventBus.getDefault().register(this);
        // On timeout it posts "<verUpdateType>====" plus the timeout text. onEventMainThread
        // splits this into type and text and treats it as an error because it contains the timeout
        // phrase.
        connectTimer = new CountDownHelper(new CountDownHelper.TimeoutListener() {
            @Override
            public void onTimeout() {
                EventBus.getDefault().post(verUpdateType + "====请求连接超时，请重试");
            }
        }, 12000L, 1000L);
        // Built with 2000L and 1000L; on timeout it marks scanning false and stops the scan.
        scanTimer = new CountDownHelper(new CountDownHelper.TimeoutListener() {
            @Override
            public void onTimeout() {
                scanning = false;
                scanLeDevice(false);
            }
        }, 2000L, 1000L);
    }

    /**
     * Starts (true) or stops (false) the BLE scan that fills foundDevices and deviceRssi.
     */
    public final void scanLeDevice(boolean enable) {
        // The scanner is created on first use and kept for later start and stop calls.
        if (bleScanner == null) {
            bleScanner = new BleScanner(this);
        }
        if (enable) {
            bleScanner.startScan();
        } else {
            bleScanner.stopScan();
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }


    public final class LocalBinder extends Binder {
        public BleServiceM getService() {
            return BleServiceM.this;
        }
    }


    /**
     * Undoes the EventBus registration from onCreate and stops any scan on API 21 and up. After
     * this, status strings no longer reach the service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        EventBus.getDefault().unregister(this);
        LogUtil.d("BleService", "BleServiceM onUnbind->stopScan");
        if (bleScanner != null && Build.VERSION.SDK_INT >= 21) {
            bleScanner.stopScan();
        }
        return super.onUnbind(intent);
    }


    /**
     * EventBus subscriber for String events, delivered on the main thread; controllers, timers and
     * startVerUpdate all report through here.
     */
    public void onEventMainThread(String message) {
        Log.e("BleService", "onEventMainThread:" + message);
        String type = "";
        // Messages use the form "type====text". For example "lock_open====<text>" gives type
        // lock_open. With more than one separator the split yields over two parts, so type stays
        // empty and the whole string is kept as the message.
        if (message.contains("====")) {
            String[] parts = message.split("====");
            if (parts.length == 2) {
                type = parts[0];
                message = parts[1];
            }
        }

        // An error-like message ends the operation: the listener is told once and then cleared, so
        // later success messages for the same operation are not delivered. The link the device drops
        // when it switches to DFU mode during an upgrade is not an error.
        boolean dfuDisconnect = upgrading && (message.equalsIgnoreCase("连接断开，请重试") || message.contains("连接错误，请重试（19）"));
        if ((message.contains("请求连接超时") || message.contains("错误") || message.contains("失败") || message.contains("断开")) && progressListener != null && !dfuDisconnect) {
            // For ID-card authorisation, any empty field in the CardInfo singleton turns the error
            // code into 100010 instead of 100011, and processing stops there.
            if (type.equals("lock_auth_idcard")) {
                CardInfo cardInfo = CardInfo.getInstance();
                if (TextUtils.isEmpty(cardInfo.cardNo) || TextUtils.isEmpty(cardInfo.name) || TextUtils.isEmpty(cardInfo.dnCode) || TextUtils.isEmpty(cardInfo.uid) || TextUtils.isEmpty(cardInfo.startDate) || TextUtils.isEmpty(cardInfo.endDate)) {
                    progressListener.onError("100010", message);
                    progressListener = null;
                    return;
                }
            }
            progressListener.onError("100011", message);
            progressListener = null;
        }

        if (type.equals("lock_open")) {
            if (message.contains("开门成功") && progressListener != null) {
                // the open text (with the low-battery warning) reaches the app before the listener is cleared
                progressListener.onProgressUpdate(message);
                progressListener.onSuccess("");
                progressListener = null;
            }
        }

        // Both card authorisation actions finish on the same success text; each success check
        // needs a listener still set, so an operation that has already failed reports nothing
        // more.
        if (type.equals("lock_auth_idcard") || type.equals("lock_auth_card_a")) {
            if (message.contains("授权成功") && progressListener != null) {
                progressListener.onSuccess("");
                progressListener = null;
            }
        }
        if (type.equals("lock_sync_time")) {
            if (message.contains("数据同步成功") && progressListener != null) {
                progressListener.onSuccess("");
                progressListener = null;
            }
        }

        // Disconnect texts are dropped entirely, not even forwarded, while an upgrade runs or
        // during a BLE version update, because the lock drops the link when it switches to DFU
        // mode.
        if (message.equalsIgnoreCase("连接断开，请重试") || message.contains("连接错误，请重试（19）")) {
            if (upgrading) {
                return;
            }
            if ("lock_ver_update".equalsIgnoreCase(verUpdateType)) {
                return;
            }
        }
        onProgressUpdate(message);

        // The upgrade-mode text starts the DFU directly. updateInfo must already be set by
        // startVerUpdate, and the config choice matches the 22001 branch of handleMessage.
        if (message.equalsIgnoreCase("进入升级模式")) {
            dfuStarted = true;
            upgrading = true;
            getMac().replaceAll(":", "");
            dfuStarted = true;
            if (updateInfo.getConfig().equals("00")) {
                startDfu(getMac());
            } else if (updateInfo.getConfig().equals("01")) {
                startDfu(dfuMac);
            }
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only logs and then defers to Service's default start handling.
        LogUtil.d("BleService", "Service onStartCommand called");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static entry point used by the DFU listeners and UpdateAsync to reach the null-safe
     * onProgressUpdate.
     */
    public static void notifyProgress(BleServiceM service, String msg) {
        service.onProgressUpdate(msg);
    }

    public static void startLockOpenConnect(BleServiceM service, String action) {
        service.startLockOpenConnect(action);
    }

    /**
     * Sets upgrading before the DFU library starts, so that the disconnect while the lock reboots
     * is not reported as an error. The zip is the same updateDir file whose MD5 startVerUpdate
     * checked.
     */
    private void startDfu(String mac) {
        upgrading = true;
        LogUtil.i("BleService", "startUpgrade mac=" + mac);
        // dfuMac (config "01") is 12 hex digits like lockMac; the DFU library takes the colon form.
        if (mac.length() == 12) {
            // The regex puts a colon after each pair except the last: "a1b2c3d4e5f6" becomes
            // "A1:B2:C3:D4:E5:F6". Addresses that already contain colons have 17 characters and
            // pass through unchanged.
            mac = mac.replaceAll("(..)(?!$)", "$1:").toUpperCase();
        }
        // Progress and results come back through the DfuProgressListener registered by prepareDfu,
        // not through this call.
        DfuServiceInitiator starter = new DfuServiceInitiator(mac)
                .setDisableNotification(true)
                .setKeepBond(true)
                .setZip(updateDir + updateInfo.getFileDir());
        starter.start(this, DfuService.class);
    }


    byte[] pendingData = null;

    /**
     * 查找升级信息并校验升级文件md5，不一致或不存在时重新获取，否则开始连接升级
     */
    public final boolean startVerUpdate(String mac, String action, String hdVer, String lockType) {
        // Cancels any pending scan timeout and resets the stop and launch flags before the busy
        // check, so they are reset even when the call is refused.
        scanTimer.cancel();
        LogUtil.d("BleService", "========================================================================");
        stopRequested = false;
        connectLaunched = false;
        connectStartTime = System.currentTimeMillis();

        // While a previous controller is connected or connecting, the call posts a "connected"
        // status string and returns false without touching the update state.
        if (lockConnection != null && (lockConnection.isConnected || lockConnection.isConnecting)) {
            LogUtil.d("BleService", "========================return conn.isConnected==true========================");
            EventBus.getDefault().post(StringResolver.getString(getApplicationContext(), "error_status_connected"));
            return false;
        }
        lockConnection = null;

        this.hdVer = hdVer;
        this.lockType = lockType;
        this.lockMac = mac;

        this.verUpdateType = action;
        LogUtil.d("BleService", "LOCK_VER_UPDATE called");
        LockUpdateInfoDao updateDao = new LockUpdateInfoDao(this);
        String type = "";
        // Maps the action to the update type stored by the DAO; any other action looks up with an
        // empty type.
        if (this.verUpdateType.equals("lock_ver_update")) {
            type = "ble";
        } else if (this.verUpdateType.equals("lock_ver_update_lora")) {
            type = "lora";
        } else if (this.verUpdateType.equals("lock_ver_update_outlines")) {
            type = "mcu";
        }
        // The record found is used directly for the file path and MD5, so a matching record for
        // this type, lockType and hdVer must exist.
        updateInfo = updateDao.findUpdateInfo(type, lockType, this.hdVer);
        File file = new File(updateDir + updateInfo.getFileDir());
        if (file.exists()) {
            String md5 = computeFileMd5(updateInfo.getFileDir());
            // Connects only when both MD5 values are non-empty and equal ignoring case; a missing
            // stored MD5 also leads to delete and download.
            if (!TextUtils.isEmpty(md5) && !TextUtils.isEmpty(updateInfo.getFileMd5()) && updateInfo.getFileMd5().equalsIgnoreCase(md5)) {
                startLockOpenConnect(this.verUpdateType);
            } else {
                Log.e("BleService", updateInfo.getFileMd5() + "-----" + md5);
                File deleteFile = new File(updateDir + updateInfo.getFileDir());
                deleteFile.delete();
                downloadUpdate(updateInfo);

            }
        } else {
            Log.e("BleService", "downloadFile");
            downloadUpdate(updateInfo);
        }
        // True means the request was accepted, even if a download is still pending or later fails
        // to match.
        return true;
    }

    private void downloadUpdate(LockUpdateInfoEntity.UpdateInfo updateInfo) {
        new UpdateAsync(updateInfo).execute();
    }

    /**
     * Downloads on a background thread and computes the MD5 there; onPostExecute runs on the main
     * thread and starts the connection only when the hashes match. On a mismatch nothing is
     * reported.
     */
    final class UpdateAsync extends AsyncTask<Void, Void, String> {
        LockUpdateInfoEntity.UpdateInfo info;

        UpdateAsync(LockUpdateInfoEntity.UpdateInfo info) {
            this.info = info;
        }

        @Override
        protected String doInBackground(Void... params) {
            CheckLockUpdateService.download(info.getFilePath(), info.getFileDir(), info.getFileMd5());
            return computeFileMd5(info.getFileDir());
        }

        @Override
        protected void onPostExecute(String md5) {
            Log.e("BleService", md5);
            if (!TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(info.getFileMd5())) {
                startLockOpenConnect(BleServiceM.this, verUpdateType);
            }
        }
    }


    /**
     * Hashes updateDir plus fileDir as it is read, through DigestInputStream. It returns lowercase
     * hex, two digits per byte, and 32 characters for MD5. A missing file or any read error gives
     * an empty string, and callers treat that as a mismatch.
     */
    public static String computeFileMd5(String fileDir) {
        String md5 = "";
        try {
            File file = new File(updateDir + fileDir);
            MessageDigest mde = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(file);
            DigestInputStream dis = new DigestInputStream(fis, mde);


            byte[] buffer = new byte[8986];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (dis.read(buffer) != -1) {

                baos.write(buffer);
            }
            dis.close();
            baos.toString().trim();
            byte[] digest = mde.digest();
            StringBuffer stringBuffer = new StringBuffer();
            String hexStr = null;
            for (int i = 0; i < digest.length; i++) {
                // Masking with 255 makes the byte unsigned: byte -1 becomes 255, or "ff", and 0x0a
                // becomes "a", which is then padded to "0a".
                hexStr = Integer.toHexString(digest[i] & 255);
                if (hexStr.length() == 1) {
                    hexStr = "0" + hexStr;
                }
                stringBuffer.append(hexStr);
            }
            md5 = stringBuffer.toString();
        } catch (IOException e) {
            LogUtil.i("BleService", e.getMessage());
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    private void startLockOpenConnect(String action) {
        BleConnController conn;
        // A new cached thread pool is created on each call, and the controller runs on it.
        ExecutorService exec = Executors.newCachedThreadPool();
        // Each call creates a new controller in "lock_open_by_mac" mode and carries the real
        // action as pendingActionType. It is kept in lockConnection for the busy check in
        // startVerUpdate.
        conn = new BleConnController(getApplicationContext(), lockMac, "lock_open_by_mac");
        lockConnection = conn;
        // hdVer and lockType come from the fields that startVerUpdate set just before; lockMac
        // likewise supplies the target address.
        conn.hdVer = hdVer;
        conn.lockType = lockType;
        conn.pendingActionType = action;
        LogUtil.d("BleService", "startConnect exec.execute setLockSettingsData=" + lockSettingsData);
        exec.execute(conn);
    }

}
