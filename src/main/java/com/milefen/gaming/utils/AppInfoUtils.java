package com.milefen.gaming.utils;

import android.content.Context;

public class AppInfoUtils {

    /**
     * The application label, or null when it cannot be read.
     */
    public static String getAppName(Context context) {
        try {
            // The broad catch also turns a null context into null rather than an exception.
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
