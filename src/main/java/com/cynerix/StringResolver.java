/*
 * Looks up one of this app's string resources by its name at run time.
 */
package com.cynerix;

import android.content.Context;

/**
 * 按名称读取字符串资源
 */
public final class StringResolver {

    private StringResolver() {
    }

    /**
     * 按资源名取本应用的字符串资源，找不到时返回null
     */
    public static String getString(Context context, String name) {
        // getIdentifier returns 0 when there is no string resource of that name, which this method
        // turns into null.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        return context.getResources().getString(id);
    }
}
