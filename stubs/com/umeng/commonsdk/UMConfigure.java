// Stand-in for Umeng's analytics SDK (not served by any reachable registry): keeps its settings in
// memory and logs what it is handed; it sends nothing.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.umeng.commonsdk.utils.UMUtils;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    private static boolean initialized;
    private static boolean logEnabled;
    private static boolean encryptEnabled;
    private static boolean processEvent;

    public static boolean getInitStatus() {
        return initialized;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setEncryptEnabled(boolean enabled) {
        encryptEnabled = enabled;
    }

    public static String getUMIDString(Context context) {
        return UMUtils.getUTDID(context);
    }

    public static String[] getTestDeviceInfo(Context context) {
        return new String[] {DeviceConfig.getDeviceIdForGeneral(context), DeviceConfig.getMac(context)};
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        initialized = true;
        Log.i("Umeng", "init appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType
                + " log=" + logEnabled + " encrypt=" + encryptEnabled + " processEvent=" + processEvent);
    }

    // Like the other settings, this one is taken up by the next init.
    public static void setProcessEvent(boolean enabled) {
        processEvent = enabled;
    }
}
