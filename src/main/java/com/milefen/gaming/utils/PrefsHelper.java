package com.milefen.gaming.utils;

import android.content.Context;

/**
 * Reads and writes single strings in a SharedPreferences file.
 */
public class PrefsHelper {

    public static String getString(Context context, String file, String key) {
        // Returns null when the key is absent.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static boolean putString(Context context, String file, String key, String value) {
        // commit() blocks until written and returns whether the write succeeded.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
