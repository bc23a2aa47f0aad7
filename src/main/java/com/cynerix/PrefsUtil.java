/*
 * Reads and writes string and boolean values in one private SharedPreferences file named
 * cynerix_lock_sdk. Missing keys read as "" or false, so a saved empty string looks the same as no
 * value.
 */
package com.cynerix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的SharedPreferences读写
 */
public final class PrefsUtil {

    private static final String PREFS_NAME = "cynerix_lock_sdk";

    private PrefsUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE limits the file to this app's user ID.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 未保存时返回""
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        // commit writes to storage before returning and blocks the calling thread. Its boolean
        // result is ignored.
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * 未保存时返回false
     */
    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
