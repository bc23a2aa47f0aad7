/*
 * Derives request-encryption values from an account identifier and a salt. init stores the context
 * and salt, then passes either the stored uid or, when that is empty, the configured appId to
 * computeKeys. computeKeys sets type and sessionKey, and for non-hex identifiers it also sets
 * sessionToken. mac must be set before init to enter the token. Nothing is computed when
 * SdkConfig.useUid is false.
 */
package com.cynerix;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import de.greenrobot.event.EventBus;

/**
 * 服务器请求参数加密管理类
 */
public final class SessionManager {

    /**
     * 0或1，由computeKeys设置
     */
    public String type;
    public String sessionKey; // S
    public String sessionToken; // T
    /**
     * salt
     */
    public String salt = "";
    public String mac;

    Context context;

    private boolean initialized = false;
    private static volatile SessionManager instance = null;

    private SessionManager() {
    }

    /**
     * Double-checked locking on a volatile field. The EventBus class object serves only as a lock
     * shared by all callers.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    public SparseArray<String> sessionKeys = new SparseArray<String>();

    public final String getValue(int key) {
        String result = "";
        if (sessionKeys == null) {
        } else {
            // SparseArray.get returns null for a missing key, so callers can receive null despite
            // the "" default.
            result = sessionKeys.get(key);
        }
        return result;
    }

    public final void init(Context context, String salt) {
        this.context = context;
        this.salt = salt;
        if (SdkConfig.useUid) {
            if (!TextUtils.isEmpty(AccountStore.getInstance().getUid())) {
                this.computeKeys(AccountStore.getInstance().getUid());
            } else {
                String uidOrTel = SdkConfig.getInstance().appId;
                this.computeKeys(uidOrTel);
            }
        }
    }

    private void computeKeys(String uidOrTel) {
        // A hex identifier gets type "0" and a key built from DEFAULT_KEY plus salt alone, leaving
        // sessionToken as it was. Any other identifier gets type "1". In both cases sessionKey is
        // the first 16 characters of the MD5 result.
        if (HexUtil.isHexString(uidOrTel)) {
            this.type = "0";
            String doubleKey = SignUtil.md5(ApiConstants.DEFAULT_KEY + this.salt);
            this.sessionKey = doubleKey.substring(0, 16);
        } else {
            this.type = "1";
            String uidOrTelMd5 = SignUtil.md5(uidOrTel);
            String key = uidOrTelMd5 + this.salt;
            String doubleKey = SignUtil.md5(key);
            this.sessionKey = doubleKey.substring(0, 16);

            //T = 明文tel + md5(md5(tel) + mac + salt) + salt
            String tel = uidOrTel;
            // mac is concatenated as it stands; if it was never set, the text "null" enters the
            // hash.
            String md5TelMacKey = uidOrTelMd5 + this.mac + this.salt;
            String md5TelMacSession = SignUtil.md5(md5TelMacKey);
            this.sessionToken = tel + md5TelMacSession + this.salt;
        }
    }

}
