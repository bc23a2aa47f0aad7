/*
 * Implements the SDK's lock service calls. Each request method refreshes the session timestamp,
 * builds a map of string parameters, registers the caller's listener under a request id and hands
 * the request to NwModel; most methods run checkEnv first. Replies come back through
 * handleMessage, which switches on the same ids, updates shared state in AccountStore, SdkConfig,
 * LockManager and local DAOs, and passes JSON to the registered listener. Login must come first:
 * its reply is checked against this app's package name and signing certificate, then chains into
 * the config request, whose reply sets SdkConfig.initialized and uploads stored offline open
 * records. Successful lock list replies are cached in a database, so requestOffLineLockList can
 * serve them for a configurable number of days.
 */
package com.cynerix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.cynerix.core.nw.NwModel;
import com.cynerix.core.nw.entity.CommonEntity;
import com.cynerix.core.nw.entity.ConfigEntity;
import com.cynerix.core.nw.entity.DeviceDetailEntity;
import com.cynerix.core.nw.entity.LockAuthListEntity;
import com.cynerix.core.nw.entity.LockListEntity;
import com.cynerix.core.nw.entity.LockOpenRecord;
import com.cynerix.core.nw.entity.LockOpenRecordListEntity;
import com.cynerix.core.nw.entity.LoginEntity;
import com.cynerix.core.nw.entity.LoginResult;
import com.cynerix.core.nw.it.IService;
import com.cynerix.core.nw.it.OnResultListener;
import com.cynerix.core.update.CheckLockUpdateService;
import com.cynerix.sdkjni.HzbtJni;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LockApi implements Handler.Callback, IService, SdkConstants {
    private static String TAG = LockApi.class.getSimpleName();
    /**
     * Built with this object as its callback; handleMessage switches on the same request ids that
     * are passed to doRequest here.
     */
    NwModel nwModel;
    Context context;
    /**
     * Maps each request id to the listener of the latest call of that kind. A second call with the
     * same id before the first reply replaces the earlier listener, so both replies reach the
     * second one. notifyListener reads this map, and entries are never removed.
     */
    HashMap<Integer, OnResultListener> mapListeners = new HashMap<Integer, OnResultListener>();

    /**
     * Authorization type of the latest requestExtendAuth call. The EXTEND_AUTH_DATE reply reads it
     * to pick its message, so it reflects the last call, which is not necessarily the one being
     * answered.
     */
    String extendType;

    /**
     * Batch read by uploadOfflineOpenRecords and saved back by updateOpenRecordDb after a
     * successful upload reply. Each new upload run replaces it.
     */
    List<OfflineOpenRecord> pendingOpenRecords;

    /**
     * Keeps the context for DAOs, device info and the service started after config. NwModel uses
     * the request queue held by the SdkConfig singleton.
     */
    public LockApi(Context context) {
        nwModel = new NwModel(context, SdkConfig.getInstance().getRequestQueue(), this);
        this.context = context;
    }

    /**
     * Re-initializes SessionManager with the current time in milliseconds as a decimal string,
     * such as "1700000000000". Every method here that sends a request calls this before doRequest.
     */
    private void refreshRequestTime() {
        SessionManager.getInstance().init(context, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Gate for most request methods. It returns false and reports through listener.onError in two
     * cases: when the native check does not return exactly 1 (error 6100003), or when config has
     * not finished (error 6100002). Logout, both logins, config, both lock lists, OCR ID-card
     * authorization and the four long-password methods do not call it.
     */
    @Override
    public boolean checkEnv(OnResultListener listener) {
        // The native check runs first, so a failing environment is reported even when config is
        // also missing.
        if (HzbtJni.checkEnv(context) != 1) {
            listener.onError(ErrorCodes.getCode(6100003),
                    ErrorCodes.getMessage(6100003));
            return false;
        }
        // initialized is cleared at the start of requestSysConfig and set only after a successful
        // config reply, so requests made between those two points are rejected here.
        if (!SdkConfig.getInstance().initialized) {
            listener.onError(ErrorCodes.getCode(6100002),
                    ErrorCodes.getMessage(6100002));
            return false;
        }
        return true;
    }

    /**
     * Shows the pattern shared by the checked requests. Return when checkEnv has already reported
     * the error, stamp the session, fill the parameters, register the listener, then send. Null
     * arguments go into the HashMap unchanged.
     */
    @Override
    public void requestLockOpenRecord(String lockId, String openType, String startDate, String endDate, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);
        // The user name comes from AccountStore, which requestLogin sets before its own request is
        // sent.
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("openType", openType);

        // Registered before sending, so the entry already exists when the reply arrives. This id
        // is handled by the shared pass-through case in handleMessage.
        mapListeners.put(NwModel.GET_LOCK_OPEN_RECORD, listener);

        nwModel.doRequest(NwModel.GET_LOCK_OPEN_RECORD, params, null, listener);
    }

    @Override
    public void requestLockAuthRecord(String lockId, String authType, String searchType, String startDate, String endDate, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("authType", authType);
        params.put("searchType", searchType);

        mapListeners.put(NwModel.GET_AUTH_RECORD, listener);

        nwModel.doRequest(NwModel.GET_AUTH_RECORD, params, null, listener);

    }

    /**
     * Sends only the lock id and the new name, without the user name. The reply is relayed by the
     * shared case.
     */
    @Override
    public void requestUpdateLockName(String lockId, String lockName, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);
        params.put("lockName", lockName);

        mapListeners.put(NwModel.RENAME_LOCK_NAME, listener);

        nwModel.doRequest(NwModel.RENAME_LOCK_NAME, params, null, listener);


    }

    @Override
    public void requestUpdateCardName(String lockId, String cardName, String idCardId, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);
        params.put("cardAlias", cardName);
        params.put("nfcId", idCardId);

        mapListeners.put(NwModel.RENAME_CARD_ALIAS, listener);

        nwModel.doRequest(NwModel.RENAME_CARD_ALIAS, params, null, listener);

    }

    /**
     * Unlike most replies, the GET_AUTH_DETAIL answer is post-processed in handleMessage. There,
     * firmware update flags taken from the cached lock list are added before the listener is
     * notified.
     */
    @Override
    public void requestLockDetails(String lockId, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);

        mapListeners.put(NwModel.GET_AUTH_DETAIL, listener);

        nwModel.doRequest(NwModel.GET_AUTH_DETAIL, params, null, listener);

    }

    @Override
    public void requestChangeLockSettings(String lockId, String settingsData, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);
        // settingsData is forwarded as configData exactly as given.
        params.put("configData", settingsData);
        params.put("userName", AccountStore.getInstance().getCurrentUser());

        mapListeners.put(NwModel.CHANGE_LOCK_SETTINGS, listener);

        nwModel.doRequest(NwModel.CHANGE_LOCK_SETTINGS, params, null, listener);

    }

    @Override
    public void requestExtendAuth(String lockId, String authUserName, String authType, String endDate, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        // Saved before sending because the reply handling needs the type. Types "3" and "4" later
        // get the longer success message.
        this.extendType = authType;

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);
        params.put("targetUserName", authUserName);
        params.put("operateUserName", AccountStore.getInstance().getCurrentUser());
        params.put("type", authType);
        params.put("endDate", endDate);

        mapListeners.put(NwModel.EXTEND_AUTH_DATE, listener);

        nwModel.doRequest(NwModel.EXTEND_AUTH_DATE, params, null, listener);

    }

    @Override
    public void requestFaceCompare(String faceImg, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("faceImg", faceImg);
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        // from is fixed to "2", the same value that the password and face logins send.
        params.put("from", "2");

        mapListeners.put(NwModel.COMPARE_FACE, listener);

        nwModel.doRequest(NwModel.COMPARE_FACE, params, null, listener);


    }

    @Override
    public void requestPidComfirm(String name, String idCardNo, String base64Face, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("userImg", base64Face);
        params.put("name", name);
        params.put("idCardNo", idCardNo);
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        mapListeners.put(NwModel.CONFIRM_PID, listener);

        nwModel.doRequest(NwModel.CONFIRM_PID, params, null, listener);

    }

    @Override
    public void requestProvince(OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        // The province list takes no parameters, but an empty map is still sent.
        Map<String, String> params = new HashMap<String, String>();

        mapListeners.put(NwModel.GET_PROVINCE_LIST, listener);

        nwModel.doRequest(NwModel.GET_PROVINCE_LIST, params, null, listener);

    }

    /**
     * requestCity, requestDistrict, requestStreet, requestCommunity and
     * requestSubDistrictByDivision each send one code parameter and differ only in request id. All
     * their replies are relayed by the shared case.
     */
    @Override
    public void requestCity(String provinceCode, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("code", provinceCode);

        mapListeners.put(NwModel.GET_CITY_LIST, listener);

        nwModel.doRequest(NwModel.GET_CITY_LIST, params, null, listener);

    }

    @Override
    public void requestDistrict(String code, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("code", code);

        mapListeners.put(NwModel.GET_DISTRICT_LIST, listener);

        nwModel.doRequest(NwModel.GET_DISTRICT_LIST, params, null, listener);

    }

    @Override
    public void requestStreet(String code, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("code", code);

        mapListeners.put(NwModel.GET_STREET_LIST, listener);

        nwModel.doRequest(NwModel.GET_STREET_LIST, params, null, listener);

    }

    @Override
    public void requestCommunity(String code, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("code", code);

        mapListeners.put(NwModel.GET_AREA_LIST, listener);

        nwModel.doRequest(NwModel.GET_AREA_LIST, params, null, listener);

    }

    @Override
    public void requestSubDistrictByDivision(String subDistrictCode, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("code", subDistrictCode);

        mapListeners.put(NwModel.GET_SUB_DISTRICT_LIST, listener);

        nwModel.doRequest(NwModel.GET_SUB_DISTRICT_LIST, params, null, listener);

    }

    @Override
    public void requestAddLocationV2(String subDistrictCode, String address, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        // The subdivision code goes out under the key divisionCode and the address as
        // locationName.
        params.put("divisionCode", subDistrictCode);
        params.put("locationName", address);

        mapListeners.put(NwModel.ADD_LOCATION_V2, listener);

        nwModel.doRequest(NwModel.ADD_LOCATION_V2, params, null, listener);

    }

    @Override
    public void requestUnbindLock(String lockId, String ownerType, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        params.put("lockId", lockId);
        params.put("ownerType", ownerType);

        mapListeners.put(NwModel.UNBIND_LOCK, listener);

        nwModel.doRequest(NwModel.UNBIND_LOCK, params, null, listener);


    }

    /**
     * Sends the range as startDate and endDate, whereas requestAuthWx uses the keys startTime and
     * endTime for its range.
     */
    @Override
    public void requestAuthApp(String lockId, String authUserName, String startTime, String endTime, String setUserNameAlias, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        params.put("lockId", lockId);
        params.put("targetUserName", authUserName);
        params.put("startDate", startTime);
        params.put("endDate", endTime);
        params.put("userNameAlias", setUserNameAlias);

        mapListeners.put(NwModel.LOCK_SHARE, listener);

        nwModel.doRequest(NwModel.LOCK_SHARE, params, null, listener);

    }

    @Override
    public void requestAuthAppDelete(String lockId, String authUserName, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);
        params.put("targetUserName", authUserName);

        mapListeners.put(NwModel.DELETE_LOCK_SHARE, listener);

        nwModel.doRequest(NwModel.DELETE_LOCK_SHARE, params, null, listener);

    }

    /**
     * The reply goes through the list case of handleMessage, which substitutes an empty list when
     * data is missing.
     */
    @Override
    public void requestAuthAppList(String lockId, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);

        mapListeners.put(NwModel.GET_LOCK_SHARE_LIST, listener);

        nwModel.doRequest(NwModel.GET_LOCK_SHARE_LIST, params, null, listener);
    }

    /**
     * In handleMessage the reply to this deletion is replaced by a fixed status "1" message, so
     * the server's own text never reaches the listener.
     */
    @Override
    public void requestAuthIdcardDelete(String lockId, String uid, String dnCode, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);
        params.put("uid", uid);
        params.put("dnCode", dnCode);

        mapListeners.put(NwModel.DELETE_AUTH_IDCARD, listener);

        nwModel.doRequest(NwModel.DELETE_AUTH_IDCARD, params, null, listener);

    }

    @Override
    public void requestAuthIdcardList(String lockId, String authType, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);
        // authType is sent under the key cardType.
        params.put("cardType", authType);
        params.put("userName", AccountStore.getInstance().getCurrentUser());

        mapListeners.put(NwModel.GET_AUTH_IDCARD_LIST, listener);

        nwModel.doRequest(NwModel.GET_AUTH_IDCARD_LIST, params, null, listener);

    }

    @Override
    public void requestAuthWxList(String lockId, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);

        mapListeners.put(NwModel.GET_LOCK_SHARE_WX_LIST, listener);

        nwModel.doRequest(NwModel.GET_LOCK_SHARE_WX_LIST, params, null, listener);


    }

    @Override
    public void requestAuthWx(String lockId, String authUserName, String startTime, String endTime, String userNameAlias, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        params.put("lockId", lockId);
        params.put("targetUserName", authUserName);
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        params.put("userNameAlias", userNameAlias);

        mapListeners.put(NwModel.LOCK_SHARE_TEMP, listener);

        nwModel.doRequest(NwModel.LOCK_SHARE_TEMP, params, null, listener);

    }

    @Override
    public void requestAuthManagement(String lockId, String ownerType, String authUserName, String startDate, String endDate, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        params.put("lockId", lockId);
        params.put("targetUserName", authUserName);
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        // ownerType goes out under the key lockOwnerType.
        params.put("lockOwnerType", ownerType);

        mapListeners.put(NwModel.LOCK_AUTH_ASSIGNMENT, listener);

        nwModel.doRequest(NwModel.LOCK_AUTH_ASSIGNMENT, params, null, listener);

    }

    @Override
    public void requestGiveBackManagement(String lockId, String removeAll, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        // removeAll is forwarded as the string given, under removeAllSubAuthority.
        params.put("removeAllSubAuthority", removeAll);
        params.put("lockId", lockId);
        params.put("userName", AccountStore.getInstance().getCurrentUser());

        mapListeners.put(NwModel.GIVE_BACK_AUTHORITY, listener);

        nwModel.doRequest(NwModel.GIVE_BACK_AUTHORITY, params, null, listener);

    }

    @Override
    public void requestBindLock(String lockName, String qrCode, String addrCode, String locationCode, String address, OnResultListener listener) {
        if (!checkEnv(listener)) {
            return;
        }
        refreshRequestTime();

        // Combines a fixed prefix with the scanned code through ActivationKey. The server receives
        // fullKey as scanData, not the raw qrCode, and fullKey is also written to the debug log.
        ActivationKey key = new ActivationKey("485a4254", qrCode);
        LogUtil.d(TAG, "scanData=" + key.fullKey);

        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        params.put("scanData", key.fullKey);
        params.put("lockAlias", lockName);
        params.put("addrCode", addrCode);
        params.put("locationCode", locationCode);
        params.put("locatinAddr", address);

        mapListeners.put(NwModel.BIND_LOCK, listener);

        nwModel.doRequest(NwModel.BIND_LOCK, params, null, listener);


    }

    /**
     * Clears local account state only. No request is sent, and the listener receives success with
     * an empty string. Cached lock rows and the sync record are not touched here.
     */
    @Override
    public void requestLoginOut(OnResultListener listener) {
        AccountStore.getInstance().setAccountVerified(false);
        AccountStore.getInstance().setCurrentUser("");
        AccountStore.getInstance().setLoggedIn(false);
        AccountStore.getInstance().setUid("");
        listener.onSuccess("");
    }

    /**
     * Shared by both login paths. handleMessage reports login errors to it and passes it to
     * requestSysConfig, so a successful login is reported from the config reply.
     */
    OnResultListener loginListener;

    @Override
    public void requestLoginByFace(String base64Image, OnResultListener listener) {
        refreshRequestTime();
        // No checkEnv here. Success is handled in the LOGIN_FACE_CHECK case, which chains into
        // requestSysConfig with this listener.
        loginListener = listener;

        DeviceInfo deviceInfo = DeviceInfo.getInstance(context.getApplicationContext());
        String mac = deviceInfo.mac;


        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        params.put("faceImg", base64Image);
        params.put("mac", mac);
        params.put("from", "2");

        mapListeners.put(NwModel.LOGIN_FACE_CHECK, listener);

        nwModel.doRequest(NwModel.LOGIN_FACE_CHECK, params, null, listener);


    }

    /**
     * Starts the password login. It skips checkEnv because initialized becomes true only after
     * this login's config step. The literal id 1001 must stay equal to case 1001 in handleMessage.
     */
    @Override
    public void requestLogin(String appId, String userId, String userPwd, String authTime, String authSign, OnResultListener listener) {
        // appId is kept in SdkConfig, where requestLockList reads it, and is also persisted to
        // preferences.
        SdkConfig.getInstance().appId = appId;
        PrefsUtil.putString(AccountStore.getInstance().context, "appId", appId);
        this.loginListener = listener;
        refreshRequestTime();

        // The user is recorded before the reply so that the config request and sync records use
        // this id. The logged-in and verified flags start false and are set only by a successful
        // reply.
        AccountStore.getInstance().setCurrentUser(userId);
        AccountStore.getInstance().setLoggedIn(false);
        AccountStore.getInstance().setAccountVerified(false);

        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", userId);
        params.put("pwd", userPwd);
        params.put("from", "2");

        DeviceInfo deviceInfo = DeviceInfo.getInstance(context.getApplicationContext());
        // The MAC is also copied into SessionManager.
        SessionManager.getInstance().mac = deviceInfo.mac;
        // Empty-string defaults keep null vendor, model, OS version and IMSI values out of the
        // parameters. The defaults are written back to the shared DeviceInfo instance, so later
        // readers see "" instead of null.
        if (TextUtils.isEmpty(deviceInfo.vendor)) {
            deviceInfo.vendor = "";
        }
        params.put("vendor", deviceInfo.vendor);
        if (TextUtils.isEmpty(deviceInfo.model)) {
            deviceInfo.model = "";
        }
        params.put("model", deviceInfo.model);

        if (TextUtils.isEmpty(deviceInfo.osVer)) {
            deviceInfo.osVer = "";
        }
        params.put("osVer", deviceInfo.osVer);

        params.put("mac", deviceInfo.mac);
        params.put("imei1", deviceInfo.getImei1());

        if (TextUtils.isEmpty(deviceInfo.imsi1)) {
            deviceInfo.imsi1 = "";
        }
        params.put("imsi1", deviceInfo.imsi1);

        params.put("imei2", deviceInfo.getImei2());
        if (TextUtils.isEmpty(deviceInfo.imsi2)) {
            deviceInfo.imsi2 = "";
        }
        params.put("imsi2", deviceInfo.imsi2);

        params.put("sn", deviceInfo.getSn());
        params.put("mid", deviceInfo.getMid(userId));
        params.put("meid", deviceInfo.getMeid());

        params.put("latitude", deviceInfo.getLatitude());
        params.put("lontitude", deviceInfo.getLontitude());

        params.put("appId", appId);
        params.put("authTime", authTime);
        params.put("authSign", authSign);
        mapListeners.put(1001, listener);

        nwModel.doRequest(1001, params, null, listener);


    }

    /**
     * Fetches server configuration. It is called by the login cases with the login listener, or
     * with null after a MAC change.
     */
    @Override
    public void requestSysConfig(OnResultListener listener) {
        // Cleared first, so checked requests fail until the 1004 reply succeeds; a failed reply
        // leaves it false.
        SdkConfig.getInstance().initialized = false;

        refreshRequestTime();
        DeviceInfo di = DeviceInfo.getInstance(context);
        SessionManager.getInstance().mac = di.mac;

        HashMap<String, String> parms = new HashMap<>();
        parms.put("mac", di.mac);
        parms.put("userName", AccountStore.getInstance().getCurrentUser());
        parms.put("meid", di.getMeid());
        parms.put("sn", di.getSn());
        parms.put("imei1", di.getImei1());
        parms.put("imei2", di.getImei2());
        parms.put("mid", di.getMid(AccountStore.getInstance().getCurrentUser()));
        // Besides the device identifiers, the app version text from LockManager is sent.
        parms.put("appVersion", LockManager.getAppVersionText(context));

        // With a null listener the entry for 1004 becomes null, and the later notifyListener call
        // only logs.
        mapListeners.put(1004, listener);

        nwModel.doRequest(1004, parms, null, listener);
    }

    OnResultListener lockListListener;

    /**
     * Unchecked request. It sends whatever appId SdkConfig currently holds, which requestLogin
     * sets.
     */
    @Override
    public void requestLockList(OnResultListener listener) {

        refreshRequestTime();

        this.lockListListener = listener;
        HashMap<String, String> parms = new HashMap<>();
        parms.put("userName", AccountStore.getInstance().getCurrentUser());
        parms.put("appId", SdkConfig.getInstance().appId);
        mapListeners.put(NwModel.GET_LOCK_LIST, listener);
        nwModel.doRequest(NwModel.GET_LOCK_LIST, parms, null, listener);
    }

    /**
     * Serves the cached lock list without a network call. This happens only when the last online
     * sync is recent enough and the clock is not at or before the last recorded open time. Every
     * refusal uses the same code 100001 and message, so callers cannot tell the reasons apart.
     * checkEnv is not called.
     */
    @Override
    public void requestOffLineLockList(OnResultListener listener) {
        IdRecord config = loadSyncConfig(AccountStore.getInstance().getCurrentUser());
        // retain1 holds the offline day limit saved from the config reply; an empty value means
        // the default of 3.
        String offlineDaysParam = config.retain1;
        if (TextUtils.isEmpty(offlineDaysParam)) {
            offlineDaysParam = "3";
        }
        // A non-numeric value such as "abc" leaves offlineTime at 3.
        int offlineTime = 3;
        try {
            offlineTime = Integer.parseInt(offlineDaysParam);
        } catch (NumberFormatException e) {
        }

        Long currentTime = config.listSyncTime;
        if (null == config.lastOpenTime) {
            config.lastOpenTime = 0L;
        }
        Long lastLockOpenTime = config.lastOpenTime;
        // listSyncTime is stamped only by storeLocksToDb after a non-empty online list, so a user
        // who never synced is refused.
        if (null == currentTime || currentTime == 0) {
            listener.onError("100001", "暂无可用门锁");
            return;
        }
        long offlineMillis = System.currentTimeMillis() - config.listSyncTime;

        LogUtil.e(TAG, "offlineTime" + offlineMillis);
        // With 3 days the limit is 3 × 86,400 × 1000 = 259,200,000 ms. A sync 80 hours ago
        // (288,000,000 ms) is refused; one 70 hours ago (252,000,000 ms) passes.
        if (offlineMillis > offlineTime * 24 * 60 * 60 * 1000L) {
            listener.onError("100001", "暂无可用门锁");
            return;
        }
        // A nonzero lastOpenTime at or after the current time means the clock reads no later than
        // a recorded open, so the list is refused. A null value was set to 0 in memory above,
        // which skips this check.
        if (lastLockOpenTime != 0 && System.currentTimeMillis() <= lastLockOpenTime) {
            listener.onError("100001", "暂无可用门锁");
            return;
        }
        // hasListStored loads the database rows into LockManager as a side effect, so getLocks
        // below returns the stored list.
        if (hasListStored()) {

            ArrayList<LockListEntity.Lock> data = LockManager.getInstance().getLocks();
            // Filtering with lock_delete keeps every lock and yields a new list.
            data = filterLocks("lock_delete", data);
            LockManager.getInstance().setLocks(data);
            LockListEntity lockListEntity = new LockListEntity();
            // Only display fields are copied into the reply; the password table, list number and
            // lock id stay in LockManager. Unlike the online reply, hdVer and lockAttribute are
            // not copied.
            for (LockListEntity.Lock lock : data) {
                LockListEntity.Lock item = new LockListEntity.Lock();
                item.setAuthIdcardNeedRealName(lock.getAuthIdcardNeedRealName());
                item.setBattery(lock.getBattery());
                item.setDepositState(lock.getDepositState());
                item.setExpiresState(lock.getExpiresState());
                item.setExpires(lock.getExpires());
                item.setLockName(lock.getLockName());
                item.setAddress(lock.getAddress());
                item.setAddress2(lock.getAddress2());
                item.setLockType(lock.getLockType());
                item.setMac(lock.getMac());
                item.setOwnerType(lock.getOwnerType());
                item.setLockVer(lock.getLockVer());
                item.setValidPeriodStr(lock.getValidPeriodStr());
                lockListEntity.getData().add(item);
            }
            listener.onSuccess(JsonUtil.toJson(lockListEntity));

        } else {
            listener.onError("100001", "暂无可用门锁");
        }


    }

    /**
     * Looks up the listener registered for the id and passes the JSON to onSuccess; a missing or
     * null entry is only logged. No errors are sent through this method.
     */
    private void notifyListener(int nwid, String json) {
        OnResultListener listener = mapListeners.get(nwid);
        if (null == listener) {
            LogUtil.e(TAG, "OnResultListener is null");
            return;
        } else {
            listener.onSuccess(json);
        }

    }

    /**
     * msg.what is the request id, arg1 == 1 marks success and obj holds the parsed entity. Failed
     * replies cause no callback from here. The exceptions are config, which clears sdkReady, and
     * the upload, which logs. Returning false lets the Handler's own handleMessage run as well.
     */
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case 1001: {
                // Login success path. pack and pgname must both be non-empty and must match this
                // app's package name and signing certificate before any account state is stored.
                if (msg.arg1 == 1) {

                    LoginEntity result = (LoginEntity) msg.obj;
                    if (null != result && result.getData() != null) {

                        // An empty or null pack ends the login with error 6100004.
                        if (!TextUtils.isEmpty(result.getData().getPack())) {
                            //目前只限制Pack=NULL
                        } else {
                            loginListener.onError("6100004", ErrorCodes.getMessage(6100004));
                            return false;
                        }


                        // An empty or null pgname ends the login with error 6100005.
                        if (!TextUtils.isEmpty(result.getData().getPgname())) {
                            //目前只限制Pgname=NULL
                        } else {
                            loginListener.onError("6100005", ErrorCodes.getMessage(6100005));
                            return false;
                        }

                        // Both fields are non-empty by this point, so this block runs for every
                        // reply that reaches it.
                        if (!TextUtils.isEmpty(result.getData().getPack())
                                && !TextUtils.isEmpty(result.getData().getPgname())) {

                            // The two fields are concatenated and written through the native layer
                            // before the local comparisons. The write therefore happens even when
                            // a comparison then fails.
                            String authstr = result.getData().getPack() + result.getData().getPgname();
                            HzbtJni.authFileWrite(authstr);
                            //本地需要校验包名和签名是否正确
                            String cpn = context.getPackageName();
                            // The digest of the package name must equal pgname, ignoring case;
                            // otherwise the login fails with error 6100015.
                            String appName = SignUtil.digest(cpn);
                            if (!appName.equalsIgnoreCase(result.getData().getPgname())) {
                                loginListener.onError(ErrorCodes.getCode(6100015),
                                        ErrorCodes.getMessage(6100015));
                                return false;
                            }
                            // Lowercase hex MD5 of the first signing certificate, or "" if the
                            // package lookup fails.
                            String signStr = getSignMd5Str(context);

                            // Two candidates are digested: the fixed prefix plus the lowercase
                            // certificate hex, and the prefix plus the uppercase hex. pack may
                            // match either, ignoring case. Matching neither gives error 6100003,
                            // the same code as a failed environment check.
                            String local = "A2A39978F1F2F366009800WW88Q12456+" + signStr;
                            local = SignUtil.digest(local);

                            String localUpper = "A2A39978F1F2F366009800WW88Q12456+" + signStr.toUpperCase();
                            localUpper = SignUtil.digest(localUpper);
                            if (!local.equalsIgnoreCase(result.getData().getPack())
                                    && !localUpper.equalsIgnoreCase(result.getData().getPack())) {
                                loginListener.onError(ErrorCodes.getCode(6100003),
                                        ErrorCodes.getMessage(6100003));

                                return false;
                            }
                        }


                        // The uid is stored before the MAC check, so it is kept even when that
                        // check ends the login.
                        AccountStore.getInstance().setUid(result.getData().getUid());
                        // macChange "1" ends the login with error 6100010 when the account is
                        // verified, or 6100011 when it is not. Config is still requested, with a
                        // null listener, and the logged-in flag stays false as requestLogin left
                        // it.
                        if (result.getData().getMacChange().equals("1")) {
                            if (result.getData().getAccountVerified().equals("1")) {
                                loginListener.onError("6100010",
                                        ErrorCodes.getMessage(6100010));
                            } else {
                                loginListener.onError("6100011",
                                        ErrorCodes.getMessage(6100011));

                            }
                            requestSysConfig(null);
                            return false;
                        }

                        // Any value other than "1" counts as unverified.
                        if (result.getData().getAccountVerified().equals("1")) {
                            AccountStore.getInstance().setAccountVerified(true);
                        } else {
                            AccountStore.getInstance().setAccountVerified(false);
                        }
                        AccountStore.getInstance().setLoggedIn(true);
                        // loginListener gets no success here; it arrives from this config
                        // request's 1004 reply.
                        requestSysConfig(loginListener);
                    }

                }
                return false;
            }

            case NwModel.GET_LOCK_LIST: {
                if (msg.arg1 == 1) {
                    LockListEntity result = (LockListEntity) msg.obj;
                    // With data, keep every lock, replace LockManager's list, persist it (which
                    // also stamps listSyncTime), then send a trimmed copy to the listener.
                    if (null != result.getData()) {

                        ArrayList<LockListEntity.Lock> list = filterLocks("lock_delete", result.getData());

                        //保存返回的锁信息
                        LockManager.getInstance().setLocks(list);
                        // storeLocksToDb encodes each password table before storing it.
                        storeLocksToDb("lock_delete", list);

                        // The copy for the listener leaves out the password table, list number and
                        // lock id, but includes hdVer and lockAttribute.
                        LockListEntity lockListEntity = new LockListEntity();
                        for (LockListEntity.Lock lock : list) {
                            LockListEntity.Lock item = new LockListEntity.Lock();
                            item.setAuthIdcardNeedRealName(lock.getAuthIdcardNeedRealName());
                            item.setBattery(lock.getBattery());
                            item.setDepositState(lock.getDepositState());
                            item.setExpiresState(lock.getExpiresState());
                            item.setExpires(lock.getExpires());
                            item.setLockName(lock.getLockName());
                            item.setLockType(lock.getLockType());
                            item.setAddress(lock.getAddress());
                            item.setAddress2(lock.getAddress2());
                            item.setMac(lock.getMac());
                            item.setOwnerType(lock.getOwnerType());
                            item.setLockVer(lock.getLockVer());
                            item.setValidPeriodStr(lock.getValidPeriodStr());
                            item.setHdVer(lock.getHdVer());
                            item.setLockAttribute(lock.getLockAttribute());
                            lockListEntity.getData().add(item);
                        }
                        notifyListener(NwModel.GET_LOCK_LIST, JsonUtil.toJson(lockListEntity));
                    } else {
                        // With no data the cache is cleared and the user's rows are deleted.
                        // listSyncTime is not updated and the listener is not notified.
                        LockManager.getInstance().setLocks(null);
                        storeLocksToDb("lock_delete", null);

                    }
                }
                break;
            }

            case NwModel.GET_LOCK_OPEN_RECORD:
            case NwModel.GET_AUTH_RECORD:
            case NwModel.BIND_LOCK:
            case NwModel.UNBIND_LOCK:
            case NwModel.LOCK_SHARE:
            case NwModel.DELETE_LOCK_SHARE:
            case NwModel.LOCK_AUTH_ASSIGNMENT:
            case NwModel.GIVE_BACK_AUTHORITY:
            case NwModel.RENAME_CARD_ALIAS:
            case NwModel.CHANGE_LOCK_SETTINGS:
            case NwModel.LOCK_SHARE_TEMP:
            case NwModel.RENAME_LOCK_NAME:
            case NwModel.GET_PROVINCE_LIST:
            case NwModel.GET_CITY_LIST:
            case NwModel.GET_DISTRICT_LIST:
            case NwModel.GET_STREET_LIST:
            case NwModel.GET_AREA_LIST:
            case NwModel.SHARE_LONG_LOCK_PWD:
            case NwModel.GET_LONG_LOCK_PWD_SHARE_LIST:
            case NwModel.DELETE_LONG_LOCK_PWD_SHARE:
            case NwModel.UPDATE_LONG_LOCK_PWD_STATUS:
            case NwModel.COMPARE_FACE:
            case NwModel.GET_SUB_DISTRICT_LIST:
            case NwModel.ADD_LOCATION_V2:
                // Replies for these ids need no processing and are passed on as JSON of the parsed
                // entity.
                if (msg.arg1 == 1) {
                    notifyListener(msg.what, JsonUtil.toJson(msg.obj));
                }
                break;


            case 1004: {
                // On failure sdkReady is cleared; initialized stays false from requestSysConfig,
                // so checked requests keep failing.
                if (msg.arg1 == 1) {

                    ConfigEntity result = (ConfigEntity) msg.obj;
                    if (null != result) {
                        // On success: mark ready, store the clock offset, notify, save the sync
                        // settings, start the update service, then set initialized and upload
                        // stored offline records.
                        SdkConfig.getInstance().sdkReady = true;

                        //保存与服务器的时间差（秒）
                        long serverTime = result.getData().getServerTime();
                        // Offset in whole seconds, server minus local. For example, server
                        // 1,700,000,005,400 ms and local 1,700,000,000,000 ms give 5,400 / 1000 =
                        // 5, and a difference of -1,500 ms truncates to -1.
                        SdkConfig.getInstance().lastTime = (serverTime - System.currentTimeMillis()) / 1000;
                        SdkConfig.getInstance().ysUrl = result.getData().getYsUrl();

                        // The listener gets a LoginResult built here, with the code and message
                        // for 6100001 and accountVerified "1" or "0" from AccountStore, rather
                        // than the config payload.
                        LoginResult lr = new LoginResult();
                        lr.setStatus(ErrorCodes.getCode(6100001));
                        lr.setMessage(ErrorCodes.getMessage(6100001));
                        LoginResult.Data data = new LoginResult.Data();
                        String accountVerified = "0";
                        if (AccountStore.getInstance().isAccountVerified()) {
                            accountVerified = "1";
                        }
                        data.setAccountVerified(accountVerified);
                        lr.setData(data);
                        notifyListener(1004, JsonUtil.toJson(lr));

                        //保存服务时间配置
                        IdRecord record = loadSyncConfig(AccountStore.getInstance().getCurrentUser());
                        // The record is keyed by user id. mid and the offline day limit in retain1
                        // are overwritten on each config reply, while any stored listSyncTime and
                        // lastOpenTime are kept.
                        record.id = AccountStore.getInstance().getCurrentUser();
                        record.mid = result.getData().getMid();
                        record.retain1 = result.getData().getOfflineDays();
                        saveSyncConfig(record);
                        //检查门锁更新
                        Intent intent = new Intent(context, CheckLockUpdateService.class);
                        // The update check service is started after every successful config reply.
                        context.startService(intent);

                        // Set only after the listener has been called, and notifyListener calls it
                        // synchronously. A checked request made inside that onSuccess callback is
                        // therefore still rejected.
                        SdkConfig.getInstance().initialized = true;
                        // Runs after every successful config reply and returns early when nothing
                        // is pending.
                        uploadOfflineOpenRecords();
                    }

                } else {
                    //保持配置信息初始化情况
                    SdkConfig.getInstance().sdkReady = false;
                }
                break;
            }
            case NwModel.GET_AUTH_DETAIL: {
                // If the lock is in LockManager's list, three needUpdate checks fill the BLE, MCU
                // and LoRa flags. A lock missing from the list, or a reply without data, is
                // forwarded without flags.
                if (msg.arg1 == 1) {
                    DeviceDetailEntity detailEntity = (DeviceDetailEntity) msg.obj;
                    //判断升级
                    if (null != detailEntity.getData()) {
                        LockListEntity.Lock lock = LockManager.getInstance().findLockById(detailEntity.getData().getLockId());
                        if (null != lock) {
                            String ver = lock.getLockVer();
                            String hdVer = lock.getHdVer();
                            String type = lock.getLockType();

                            // Keeps the last two characters of the padded type: "5" gives "005",
                            // then "05"; "12" gives "0012", then "12".
                            String typeStr = "00" + type;
                            int size = typeStr.length();
                            typeStr = typeStr.substring(size - 2, size);

                            UpdateManager updateManager = UpdateManager.getInstance();
                            Boolean bleUpdate = updateManager.needUpdate(context, typeStr, hdVer, ver, "ble");

                            updateManager = UpdateManager.getInstance();
                            Boolean mcuUpdate = updateManager.needUpdate(context, typeStr, hdVer, lock.getMcu(), "mcu");

                            updateManager = UpdateManager.getInstance();
                            // The LoRa check always passes "0.00" as the current version.
                            Boolean loraUpdate = updateManager.needUpdate(context, typeStr, hdVer, "0.00", "lora");
                            detailEntity.getData().setBleUpdate(bleUpdate);
                            detailEntity.getData().setMcuUpdate(mcuUpdate);
                            detailEntity.getData().setLoraUpdate(loraUpdate);
                        }
                    }
                    notifyListener(NwModel.GET_AUTH_DETAIL, JsonUtil.toJson(detailEntity));

                }
                break;
            }

            case NwModel.LOGIN_FACE_CHECK: {
                // Face login success sets the logged-in and verified flags, then requests config
                // with loginListener. The listener registered for LOGIN_FACE_CHECK is not called,
                // and no package or signature check runs on this path.
                if (msg.arg1 == 1) {
                    LoginEntity result = (LoginEntity) msg.obj;
                    if (null != result && null != result.getData()) {

                        AccountStore.getInstance().setLoggedIn(true);
                        if (result.getData().getAccountVerified().equals("1")) {
                            AccountStore.getInstance().setAccountVerified(true);
                        } else {
                            AccountStore.getInstance().setAccountVerified(false);
                        }

                        requestSysConfig(loginListener);
                    }
                }

                break;
            }

            case NwModel.CONFIRM_PID: {
                if (msg.arg1 == 1) {
                    // Successful identity confirmation marks the account verified locally before
                    // the reply is passed on.
                    AccountStore.getInstance().setAccountVerified(true);
                    notifyListener(msg.what, JsonUtil.toJson(msg.obj));
                }
                break;
            }

            case NwModel.GET_LOCK_SHARE_LIST:
            case NwModel.GET_AUTH_IDCARD_LIST:
            case NwModel.GET_LOCK_SHARE_WX_LIST: {
                if (msg.arg1 == 1) {
                    LockAuthListEntity entity = (LockAuthListEntity) msg.obj;
                    // A reply without data gets an empty list, so listeners receive an empty list
                    // rather than no data.
                    if (null != entity && null == entity.getData()) {
                        entity.setData(new ArrayList<>());
                        notifyListener(msg.what, JsonUtil.toJson(entity));
                    } else {
                        notifyListener(msg.what, JsonUtil.toJson(msg.obj));
                    }
                }
                break;
            }

            case NwModel.LOCK_AUTH_IDCARD: {
                if (msg.arg1 == 1) {
                    // The OCR ID-card reply is replaced by a fixed status "1" message, and the
                    // server payload is dropped.
                    CommonEntity common = new CommonEntity();
                    common.setStatus("1");
                    common.setMessage("身份证授权成功\n\n本次操作只更新了后台分享数据\n还需要和锁体完成数据同步\n");

                    notifyListener(msg.what, JsonUtil.toJson(common));
                }
                break;
            }

            case NwModel.EXTEND_AUTH_DATE: {
                if (msg.arg1 == 1) {
                    CommonEntity entity = new CommonEntity();
                    entity.setStatus("1");
                    // Types "3" and "4" get the longer text that the ID-card cases also use; other
                    // types get the short text.
                    if (extendType.equals("3") || extendType.equals("4")) {
                        entity.setMessage("授权调整成功\n\n本次操作只更新了后台分享数据\n还需要和锁体完成数据同步\n");
                    } else {
                        entity.setMessage("授权调整成功");
                    }

                    notifyListener(msg.what, JsonUtil.toJson(entity));
                }
                break;
            }


            case NwModel.DELETE_AUTH_IDCARD: {
                if (msg.arg1 == 1) {
                    CommonEntity entity = new CommonEntity();
                    entity.setStatus("1");
                    entity.setMessage("授权删除成功\n\n本次操作只更新了后台分享数据\n还需要和锁体完成数据同步\n");

                    notifyListener(msg.what, JsonUtil.toJson(entity));
                }
                break;
            }

            case NwModel.UPLOAD_LOCK_OPEN_RECORD: {
                // On success the batch is saved with the isDel flags set before sending. On
                // failure only a log line is written and the stored rows stay unchanged.
                if (msg.arg1 == 1) {
                    LogUtil.d(TAG, "离线开门上传成功");
                    updateOpenRecordDb();
                } else {
                    LogUtil.d(TAG, "离线开门上传失败");

                }
                break;
            }

            default:
                break;

        }
        return false;
    }


    /**
     * Returns a new list of the locks allowed for an action, judged by ownerType and, for some
     * actions, by lockType or authIdcardNeedRealName. Null or empty input, or an unknown action,
     * gives an empty list; lock_delete and pay_service_fee keep every lock. This class only ever
     * passes lock_delete.
     */
    private static ArrayList<LockListEntity.Lock> filterLocks(String action, ArrayList<LockListEntity.Lock> locks) {
        ArrayList<LockListEntity.Lock> newList = new ArrayList<>();
        if (null == locks || locks.size() == 0) {
            return newList;
        }
        boolean valid = false;

        for (LockListEntity.Lock lock : locks) {
            valid = false;
            if ("lock_share".equalsIgnoreCase(action) || "lock_share_weixin".equalsIgnoreCase(action)) {
                //分享只体现自己的锁
                if ("3".equalsIgnoreCase(lock.getOwnerType()) || "1".equalsIgnoreCase(lock.getOwnerType())) {
                    // Sharing actions keep owner types "3" and "1".
                    valid = true;
                }

            } else if ("lock_auth_idcard".equalsIgnoreCase(action) || "lock_auth_idcard_nfc".equalsIgnoreCase(action)) {
                //身份证授权只提供自己的锁和支持实名认证的锁
                if ("3".equalsIgnoreCase(lock.getOwnerType()) || "1".equalsIgnoreCase(lock.getOwnerType())) {
                    valid = true;
                } else if ("1".equalsIgnoreCase(lock.getAuthIdcardNeedRealName()) && !"2".equalsIgnoreCase(lock.getOwnerType())) {
                    valid = true;
                }


            } else if ("lock_auth_card_a".equalsIgnoreCase(action)) {
                if ("3".equalsIgnoreCase(lock.getOwnerType()) || "1".equalsIgnoreCase(lock.getOwnerType())) {
                    valid = true;
                }

            } else if ("lock_delete".equalsIgnoreCase(action)) {
                valid = true;

            } else if ("lock_delete_by_select".equalsIgnoreCase(action)) {
                // Only owner type "1" qualifies.
                if ("1".equalsIgnoreCase(lock.getOwnerType())) {
                    valid = true;
                }

            } else if ("pay_deposit".equalsIgnoreCase(action)) {
                // Deposit payment keeps owner types "1", "2" and "5".
                if ("1".equalsIgnoreCase(lock.getOwnerType()) || "2".equalsIgnoreCase(lock.getOwnerType())
                        || "5".equalsIgnoreCase(lock.getOwnerType())
                        ) {
                    valid = true;
                }

            } else if ("pay_service_fee".equalsIgnoreCase(action)) {
                valid = true;


            } else if ("lock_open".equalsIgnoreCase(action)) {
                // Opening excludes owner type "2" only.
                if (!"2".equalsIgnoreCase(lock.getOwnerType())) {
                    valid = true;
                }

            } else if ("lock_pwd_set".equalsIgnoreCase(action)
                    || "lock_tmp_pwd_share".equalsIgnoreCase(action)) {
                //设置流水密码或者分享
                if (!"2".equalsIgnoreCase(lock.getOwnerType())) {
                    // Password setting and sharing also require lock type "5", compared ignoring
                    // case.
                    if (lock.getLockType().equalsIgnoreCase("5")) {
                        valid = true;
                    }
                }
            }


            if (valid) {
                newList.add(lock);
            }

        }
        return newList;

    }

    /**
     * Only lock_delete persists. A non-empty list replaces the current user's rows and stamps
     * listSyncTime; a null or empty list only deletes the rows.
     */
    private void storeLocksToDb(String action, List<LockListEntity.Lock> locks) {
        if (!"lock_delete".equalsIgnoreCase(action)) {
            return;
        }
        LockListDao lockListDao = new LockListDao(context);
        if (null != locks && locks.size() != 0) {
            // When the bulk delete succeeds, rows are collected and inserted in one batch. When it
            // fails, each row is written with createOrUpdate instead, keyed by id so existing rows
            // are overwritten.
            boolean isDel = lockListDao.deleteByUserId(AccountStore.getInstance().getCurrentUser());
            LogUtil.d("DB", "2::store2DB isdel=" + isDel);
            List<LockDbEntity> dbList = new ArrayList<>();
            for (LockListEntity.Lock lock : locks) {
                LockDbEntity lockDbItem = new LockDbEntity();
                lockDbItem.userId = AccountStore.getInstance().getCurrentUser();
                // The row id is the user, a colon and the lock id, for example "u1:L9".
                lockDbItem.id = AccountStore.getInstance().getCurrentUser() + ":" + lock.getLockId();
                lockDbItem.lockId = lock.getLockId();
                lockDbItem.lockName = lock.getLockName();
                lockDbItem.lockType = lock.getLockType();
                lockDbItem.mac = lock.getMac();
                // Encoded natively with lockId + KEY_SUFFIX as key; hasListStored decodes with the
                // same key, so both sides must change together.
                lockDbItem.pwdTable = HzbtJni.encode(context, lock.getLockId() + KEY_SUFFIX, lock.getPwdTable());
                lockDbItem.listNo = lock.getListNo();
                lockDbItem.ownerType = lock.getOwnerType();
                lockDbItem.battery = lock.getBattery();
                lockDbItem.softVersion = lock.getLockVer();
                lockDbItem.state = lock.getState();
                lockDbItem.address = lock.getAddress();
                lockDbItem.address2 = lock.getAddress2();
                lockDbItem.mcu = lock.getMcu();
                lockDbItem.hdVer = lock.getHdVer();
                lockDbItem.authIdcardNeedRealName = lock.getAuthIdcardNeedRealName();
                lockDbItem.officeMode = lock.getOfficeMode();
                lockDbItem.settingsData = lock.getSettingsData();
                lockDbItem.isParent = lock.getIsParent();
                lockDbItem.rssi = lock.getRssi();
                lockDbItem.validPeriodStr = lock.getValidPeriodStr();
                lockDbItem.expiresState = lock.getExpiresState();
                lockDbItem.expires = lock.getExpires();
                lockDbItem.depositState = lock.getDepositState();
                // retain1 carries lockPwdListNo, and hasListStored reads it back from the same
                // column.
                lockDbItem.retain1 = lock.getLockPwdListNo();
                dbList.add(lockDbItem);
                //旧数据未删除时逐条更新
                if (!isDel) {
                    try {
                        lockListDao.dao.createOrUpdate(lockDbItem);
                    } catch (SQLException e) {
                        LogUtil.e(LockListDao.class.getSimpleName(), "==SQLException " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            if (isDel && dbList.size() > 0) {
                int count = lockListDao.insertAll(dbList);
                LogUtil.d(TAG, "DB:LockList add size=" + count);
            }
            // listSyncTime starts the offline window checked by requestOffLineLockList. It is
            // stamped even if some createOrUpdate calls failed.
            IdRecord record = loadSyncConfig(AccountStore.getInstance().getCurrentUser());
            record.listSyncTime = System.currentTimeMillis();
            saveSyncConfig(record);
            return;
        }
        LogUtil.d("DB", "1::store2DB isdel=" + lockListDao.deleteByUserId(AccountStore.getInstance().getCurrentUser()));
    }

    /**
     * Sends every record the DAO returns as one upload. Lock id, location, battery and versions
     * come from the first record only, so the whole batch is reported under that record's lock.
     */
    private void uploadOfflineOpenRecords() {


        UndeletedRecordDao dao = new UndeletedRecordDao(context);
        // The pending records are kept in a field so that a successful upload answer can mark
        // exactly this batch as uploaded.
        pendingOpenRecords = dao.queryUndeleted();

        if (null == pendingOpenRecords || pendingOpenRecords.size() == 0) {
            return;
        }

        OfflineOpenRecord record = pendingOpenRecords.get(0);
        // A null first entry stops the upload, even when later entries exist.
        if (null == record) {
            return;
        }

        LockOpenRecordListEntity lockOpenRecordListEntity = new LockOpenRecordListEntity();
        LockOpenRecord lockOpenRecord = null;
        for (OfflineOpenRecord offlineRecord : pendingOpenRecords) {
            lockOpenRecord = new LockOpenRecord();
            lockOpenRecord.setUid(offlineRecord.userId);
            lockOpenRecord.setOpenTime(offlineRecord.date);
            // Each record is sent with its user id, its date and open type "06".
            lockOpenRecord.setOpenType("06");
            lockOpenRecordListEntity.getData().add(lockOpenRecord);
            // Marked in memory only; updateOpenRecordDb saves the flag after a successful reply.
            offlineRecord.isDel = "1";
        }

        refreshRequestTime();
        LogUtil.d(TAG, "doUploadLockOpenRecord called");
        // Offline Upload
        Map<String, String> params = new HashMap<>();
        params.put("lockId", record.lockId);
        params.put("latitude", record.latitude);
        params.put("lontitude", record.lontitude);
        params.put("battery", record.battery);
        params.put("lockVer", record.lockVer);
        params.put("mcuVer", record.mcuVer);
        // recordList is the whole batch serialized by Gson into one JSON string parameter.
        params.put("recordList", new Gson().toJson(lockOpenRecordListEntity));

        // No listener is passed. The outcome is handled only in the UPLOAD_LOCK_OPEN_RECORD case of handleMessage.
        nwModel.doRequest(NwModel.UPLOAD_LOCK_OPEN_RECORD, params, null, null);
    }

    /**
     * Saves each record of the last batch together with its isDel flag; nothing happens when no
     * batch is pending.
     */
    private void updateOpenRecordDb() {
        if (null == pendingOpenRecords || pendingOpenRecords.size() == 0) {
            return;
        }
        LogUtil.d(TAG, "离线开门更新本地数据库 doUpdateDbLockOpenHistory start size=" + pendingOpenRecords.size());
        int count = 1;
        UndeletedRecordDao dao = new UndeletedRecordDao(context);
        for (OfflineOpenRecord item : pendingOpenRecords) {
            dao.save(item);
            LogUtil.d(TAG, "doUpdateDbLockOpenHistory OK count=" + (count++));
        }

    }

    /**
     * Hex MD5 of the bytes, two lowercase digits per byte: 0x0A gives "a", padded to "0a", and
     * 0xF3 gives "f3", so 16 digest bytes give 32 characters. If MD5 is unavailable, the result is
     * "".
     */
    private static String encryptionMD5(byte[] byteStr) {
        MessageDigest messageDigest = null;
        StringBuffer md5StrBuff = new StringBuffer();
        try {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();

            messageDigest.update(byteStr);

            byte[] byteArray = messageDigest.digest();

            for (int i = 0; i < byteArray.length; i++) {
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
                else
                    md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5StrBuff.toString();
    }

    /**
     * Uses the first entry of PackageInfo.signatures. A missing package gives "", which then goes
     * into the certificate comparison of the login case.
     */
    private static String getSignMd5Str(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            Signature sign = signs[0];
            return encryptionMD5(sign.toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns true when the current user has stored lock rows, and replaces LockManager's list
     * with the decoded rows as a side effect. An empty user id returns false without reading the
     * database.
     */
    @Override
    public boolean hasListStored() {

        String userId = AccountStore.getInstance().getCurrentUser();
        if (TextUtils.isEmpty(userId)) {
            return false;
        }

        LockListDao userInfoDao = new LockListDao(context);
        List<LockDbEntity> userList = userInfoDao.queryByUserId(AccountStore.getInstance().getCurrentUser());
        if (null != userList && userList.size() != 0) {
            ArrayList<LockListEntity.Lock> list = new ArrayList<>();
            LockListEntity.Lock lock = null;
            for (LockDbEntity lockDbItem : userList) {
                lock = new LockListEntity.Lock();
                lock.setLockId(lockDbItem.lockId);
                lock.setLockName(lockDbItem.lockName);
                lock.setLockType(lockDbItem.lockType);
                lock.setMac(lockDbItem.mac);

                // Decoded with the same lockId + KEY_SUFFIX key that storeLocksToDb uses for
                // encoding.
                lock.setPwdTable(HzbtJni.decode(context, lockDbItem.lockId + KEY_SUFFIX, lockDbItem.pwdTable));
                lock.setListNo(lockDbItem.listNo);
                lock.setOwnerType(lockDbItem.ownerType);
                lock.setBattery(lockDbItem.battery);
                lock.setLockVer(lockDbItem.softVersion);
                lock.setState(lockDbItem.state);
                lock.setAddress(lockDbItem.address);
                lock.setMcu(lockDbItem.mcu);
                lock.setHdVer(lockDbItem.hdVer);

                // Empty real-name and office-mode values default to "0". The defaults are set only
                // on the loaded row object and are not saved.
                if (TextUtils.isEmpty(lockDbItem.authIdcardNeedRealName)) {
                    lockDbItem.authIdcardNeedRealName = "0";
                }
                lock.setAuthIdcardNeedRealName(lockDbItem.authIdcardNeedRealName);

                if (TextUtils.isEmpty(lockDbItem.officeMode)) {
                    lockDbItem.officeMode = "0";
                }
                lock.setOfficeMode(lockDbItem.officeMode);
                lock.setSettingsData(lockDbItem.settingsData);
                lock.setIsParent(lockDbItem.isParent);
                lock.setRssi(lockDbItem.rssi);
                lock.setValidPeriodStr(lockDbItem.validPeriodStr);
                lock.setExpiresState(lockDbItem.expiresState);
                lock.setExpires(lockDbItem.expires);
                lock.setDepositState(lockDbItem.depositState);

                lock.setAddress2(lockDbItem.address2);
                lock.setLockPwdListNo(lockDbItem.retain1);

                list.add(lock);
            }


            if (list.size() == 0) {
                return false;
            }

            LockManager.getInstance().setLocks(list);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Unchecked request that sends the card details and two images encoded by AccountStore. The
     * reply is replaced by a fixed message in the LOCK_AUTH_IDCARD case.
     */
    @Override
    public void requestAuthIdCardByOcr(String lockId, CardInfo cardInfo, OnResultListener listener) {
        refreshRequestTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        params.put("uid", cardInfo.uid);
        params.put("dnCode", cardInfo.dnCode);
        params.put("lockId", lockId);
        params.put("startDate", cardInfo.startDate);
        params.put("endDate", cardInfo.endDate);
        params.put("checkSelf", cardInfo.checkSelf);

        LogUtil.d(TAG, "##doRegisterIdcardInfo endDate= ##startDate=" + cardInfo.startDate + " endDate=" + cardInfo.endDate);

        params.put("cardType", "1");//默认为1

        params.put("cardAlias", cardInfo.name);
        params.put("activityL", cardInfo.period);
        params.put("name", cardInfo.name);
        params.put("cardNo", cardInfo.cardNo);
        params.put("address", cardInfo.address);
        params.put("bornL", cardInfo.birth);
        params.put("nationL", cardInfo.ethnicity);
        params.put("police", cardInfo.authority);
        params.put("sexL", cardInfo.sex);
        params.put("idcardImg",
                AccountStore.getInstance().encodeImage(cardInfo.idcardImg));
        params.put("faceImg",
                AccountStore.getInstance().encodeImage(cardInfo.faceImg));

        mapListeners.put(NwModel.LOCK_AUTH_IDCARD, listener);

        LogUtil.d(TAG, "##doRegisterIdcardInfo LOCK_AUTH_IDCARD_BY_OCR start 2");
        nwModel.doRequest(NwModel.LOCK_AUTH_IDCARD, params, null, listener);

    }

    /**
     * Skips checkEnv, like the other long-password methods. The caller goes out as userId and the
     * target as targetUserId; the reply is relayed by the shared case.
     */
    @Override
    public void requestShareLongLockPwd(String lockId, String targetUid, String startDate
            , String endDate, String pwdType, String remark, OnResultListener listener) {
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", AccountStore.getInstance().getCurrentUser());
        params.put("lockId", lockId);
        params.put("targetUserId", targetUid);
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("remark", remark);
        params.put("pwdType", pwdType);

        mapListeners.put(NwModel.SHARE_LONG_LOCK_PWD, listener);

        nwModel.doRequest(NwModel.SHARE_LONG_LOCK_PWD, params, null, listener);


    }

    /**
     * The caller is sent as userId.
     */
    @Override
    public void requestDeleteLockShare(String lockId, String lockPwdId, OnResultListener listener) {
        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);
        params.put("lockPwdId", lockPwdId);
        params.put("userId", AccountStore.getInstance().getCurrentUser());

        mapListeners.put(NwModel.DELETE_LONG_LOCK_PWD_SHARE, listener);

        nwModel.doRequest(NwModel.DELETE_LONG_LOCK_PWD_SHARE, params, null, listener);


    }

    /**
     * Only the lock id is sent.
     */
    @Override
    public void requestUpdateLongLockPwdStatus(String lockId, OnResultListener listener) {

        refreshRequestTime();

        LogUtil.d(TAG, "#doUpdateLockPwdStatus called ");
        Map<String, String> params = new HashMap<String, String>();
        params.put("lockId", lockId);

        mapListeners.put(NwModel.UPDATE_LONG_LOCK_PWD_STATUS, listener);

        nwModel.doRequest(NwModel.UPDATE_LONG_LOCK_PWD_STATUS, params, null, listener);

    }

    /**
     * Unlike share and delete, this method sends the caller as userName.
     */
    @Override
    public void requestLongLockPwdList(String lockId, OnResultListener listener) {

        refreshRequestTime();

        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", AccountStore.getInstance().getCurrentUser());
        params.put("lockId", lockId);


        mapListeners.put(NwModel.GET_LONG_LOCK_PWD_SHARE_LIST, listener);

        nwModel.doRequest(NwModel.GET_LONG_LOCK_PWD_SHARE_LIST, params, null, listener);


    }

    /**
     * A record without an id gets the current user before saving, so a blank record from
     * loadSyncConfig is stored under that user.
     */
    private void saveSyncConfig(IdRecord record) {
        if (TextUtils.isEmpty(record.id)) {
            record.id = AccountStore.getInstance().getCurrentUser();
        }

        IdRecordDao dao = new IdRecordDao(context);
        dao.save(record);
    }

    /**
     * Returns a new blank IdRecord when none is stored, so callers never receive null.
     */
    private IdRecord loadSyncConfig(String userId) {
        IdRecordDao dao = new IdRecordDao(context);
        IdRecord record = dao.findById(userId);
        if (null == record) {
            return new IdRecord();
        } else {
            return record;
        }

    }

}
