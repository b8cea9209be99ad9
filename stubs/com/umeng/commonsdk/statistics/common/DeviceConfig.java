// Stand-in for Umeng's analytics SDK (not served by any reachable registry): device ids from the
// device's own settings.
package com.umeng.commonsdk.statistics.common;

import android.content.Context;
import android.provider.Settings;

public class DeviceConfig {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    public static String getDeviceIdForGeneral(Context context) {
        return getAndroidId(context);
    }

    /**
     * Android has hidden the MAC address from apps since version 6, and gives this value instead.
     */
    public static String getMac(Context context) {
        return "02:00:00:00:00:00";
    }
}
