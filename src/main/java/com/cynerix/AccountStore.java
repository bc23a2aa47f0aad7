/*
 * Holds the signed-in account state as a lazily created singleton. getInstance creates the
 * instance, an in-process string map and two folders on external storage. The account setters
 * write uid, the verified flag, the login flag and the current user both to preferences through
 * PrefsUtil and to instance fields. getUid and isAccountVerified read back from preferences, so
 * context must be set before they run. The static cache behind putCache, getCache and encodeImage
 * exists only after getInstance has been called once.
 */
package com.cynerix;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class AccountStore {

    private static AccountStore instance;
    private static String dataDir = Environment.getExternalStorageDirectory()
            + "/com.cynerix.btlock.data.sdk/";
    private static String cacheDir = Environment.getExternalStorageDirectory()
            + "/com.cynerix.btlock.data.sdk/tt/";
    private static String UTF_8 = "UTF-8";
    static Map<String, String> cache;
    boolean accountVerified;
    boolean loggedIn = false;
    String currentUser;
    public Context context;
    String uid;

    private AccountStore() {
    }

    public static AccountStore getInstance() {
        // Not synchronized: the first caller creates the instance, the map and both folders, and
        // the mkdirs results are not checked.
        if (instance == null) {
            instance = new AccountStore();
            cache = new HashMap<String, String>();
            {
                File dataFolder = new File(dataDir);
                if (!dataFolder.exists()) {
                    dataFolder.mkdirs();
                }
            }
            {
                File cacheFolder = new File(cacheDir);
                if (!cacheFolder.exists()) {
                    cacheFolder.mkdirs();
                }
            }
        }
        return instance;
    }

    /**
     * 写入内存缓存
     */
    public static boolean putCache(String key, String value) {
        boolean result = false;
        try {
            // If getInstance has not run yet, cache is null; the resulting exception is caught and
            // false is returned.
            cache.put(key, value);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getCache(String key) {
        String result = "";
        try {
            // An unknown key replaces the "" default with null; "" comes back only when the lookup
            // throws, for example before getInstance.
            result = cache.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 图片的Base64：图片已按key存入内存缓存（putCache）
     */
    public String encodeImage(String key) {
        return getCache(key);
    }

    private void saveString(String key, String value) {
        PrefsUtil.putString(context, key, value);
    }
    private String loadString(String key) {
        return PrefsUtil.getString(context, key);
    }

    public final String getUid() {
        return PrefsUtil.getString(context, "uid");
    }

    public final void setUid(String uid) {
        PrefsUtil.putString(context, "uid", uid);
        this.uid = uid;
    }

    public final boolean isAccountVerified() {
       return PrefsUtil.getBoolean(context, "accountVerified");
    }

    public final void setAccountVerified(boolean verified) {
        PrefsUtil.putBoolean(context, "accountVerified", verified);
        this.accountVerified = verified;
    }

    public final void setLoggedIn(boolean loggedIn) {
        PrefsUtil.putBoolean(context, "isLogin", loggedIn);
        this.loggedIn = loggedIn;
    }

    public final void setCurrentUser(String currentUser) {
        this.saveString("current_user", currentUser);
        this.currentUser = currentUser;
    }

    public final String getCurrentUser() {
        // The in-memory value wins once it is set in this process; otherwise the saved
        // "current_user" preference is used, for example after a restart.
        return TextUtils.isEmpty(currentUser) ? loadString("current_user") : currentUser;
    }

}
