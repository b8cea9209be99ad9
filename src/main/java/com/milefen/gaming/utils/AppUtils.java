package com.milefen.gaming.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * Returns "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A package may have no versionName, so null is mapped to "".
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getProcessName(Context context) {
        // The default process name equals the package name, which is used when none is reported.
        String name = Application.getProcessName();
        return name == null ? context.getPackageName() : name;
    }
}
