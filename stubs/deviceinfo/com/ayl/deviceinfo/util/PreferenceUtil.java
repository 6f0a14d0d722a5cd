/*
 * Stand-in for com.ayl.deviceinfo.util.PreferenceUtil, a device-info library that no registry serves:
 * a small working replacement with the members the SDK calls.
 */
package com.ayl.deviceinfo.util;

import android.content.Context;

public class PreferenceUtil {

    /**
     * Writes the value under the key into the named SharedPreferences file.
     */
    public static void putValue(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void putIntValue(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
