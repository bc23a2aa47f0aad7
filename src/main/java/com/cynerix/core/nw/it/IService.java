/*
 * Declares the account, lock, authorization, record and region requests the SDK issues. Every void
 * method gives its outcome only through the OnResultListener passed last, as onSuccess with a
 * string or onError with a code and message, so nothing is available when the call returns. Only
 * checkEnv and hasListStored return a value, and hasListStored is the one method with no listener.
 * Every other parameter is a String, except the CardInfo taken by requestAuthIdCardByOcr.
 */
package com.cynerix.core.nw.it;

import com.cynerix.CardInfo;

/**
 * 锁服务接口，由LockApi实现，SDKCoreHelper调用
 */
public interface IService {

    /**
     * The only method that both returns a boolean and takes a listener.
     */
    boolean checkEnv(OnResultListener listener);

    void requestLockOpenRecord(String lockId, String openType, String startDate, String endDate, OnResultListener listener);

    /**
     * Besides the date range, it takes two separate filters, authType and searchType, both as
     * plain strings.
     */
    void requestLockAuthRecord(String lockId, String authType, String searchType, String startDate, String endDate, OnResultListener listener);

    void requestUpdateLockName(String lockId, String lockName, OnResultListener listener);

    void requestUpdateCardName(String lockId, String cardName, String idCardId, OnResultListener listener);

    void requestLockDetails(String lockId, OnResultListener listener);

    void requestChangeLockSettings(String lockId, String settingsData, OnResultListener listener);

    void requestExtendAuth(String lockId, String authUserName, String authType, String endDate, OnResultListener listener);

    void requestFaceCompare(String faceImg, OnResultListener listener);

    void requestPidComfirm(String name, String idCardNo, String base64Face, OnResultListener listener);

    void requestProvince(OnResultListener listener);

    /**
     * Takes a province code, while the district, street and community lookups below take a
     * parameter named only code.
     */
    void requestCity(String provinceCode, OnResultListener listener);

    void requestDistrict(String code, OnResultListener listener);

    void requestStreet(String code, OnResultListener listener);

    void requestCommunity(String code, OnResultListener listener);

    void requestSubDistrictByDivision(String subDistrictCode, OnResultListener listener);

    void requestAddLocationV2(String subDistrictCode, String address, OnResultListener listener);

    void requestUnbindLock(String lockId, String ownerType, OnResultListener listener);

    /**
     * Same shape as requestAuthWx: a user name, a start and an end time, then an alias, though the
     * alias parameter is named differently in each.
     */
    void requestAuthApp(String lockId, String authUserName, String startTime, String endTime, String setUserNameAlias, OnResultListener listener);

    void requestAuthAppDelete(String lockId, String authUserName, OnResultListener listener);

    void requestAuthAppList(String lockId, OnResultListener listener);

    void requestAuthIdcardDelete(String lockId, String uid, String dnCode, OnResultListener listener);

    void requestAuthIdcardList(String lockId, String authType, OnResultListener listener);

    void requestAuthWxList(String lockId, OnResultListener listener);

    void requestAuthWx(String lockId, String authUserName, String startTime, String endTime, String userNameAlias, OnResultListener listener);

    /**
     * Unlike requestAuthApp and requestAuthWx, it also takes an ownerType and uses start and end
     * dates rather than times.
     */
    void requestAuthManagement(String lockId, String ownerType, String authUserName, String startDate, String endDate, OnResultListener listener);

    void requestGiveBackManagement(String lockId, String removeAll, OnResultListener listener);

    void requestBindLock(String lockName, String qrCode, String addrCode, String locationCode, String address, OnResultListener listener);

    void requestLoginOut(OnResultListener listener);

    void requestLoginByFace(String base64Image, OnResultListener listener);

    void requestLogin(String appId, String userId, String userPwd, String authTime, String authSign, OnResultListener listener);

    void requestSysConfig(OnResultListener listener);

    void requestLockList(OnResultListener listener);

    void requestOffLineLockList(OnResultListener listener);

    boolean hasListStored();

    /**
     * Takes the CardInfo object itself instead of separate card fields.
     */
    void requestAuthIdCardByOcr(String lockId, CardInfo cardInfo, OnResultListener listener);

    /**
     * The dates and pwdType are plain strings; this interface enforces no format on them.
     */
    void requestShareLongLockPwd(String lockId, String targetUid, String startDate, String endDate, String pwdType, String remark, OnResultListener listener);

    void requestDeleteLockShare(String lockId, String lockPwdId, OnResultListener listener);

    void requestUpdateLongLockPwdStatus(String lockId, OnResultListener listener);

    void requestLongLockPwdList(String lockId, OnResultListener listener);
}
