package com.milefen.gaming.utils;

import android.content.Context;

import java.util.UUID;

public class DeviceUtils {

    /**
     * A random id made on first use and kept in "gamesdk.conf", so it stays the same across starts.
     */
    public static String getDeviceId(Context context) {
        String deviceId = PrefsHelper.getString(context, "gamesdk.conf", "device_id");
        // An empty stored value is treated as missing and replaced.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            // The commit result is not checked; if the write fails, this id is returned now and a
            // new one is made next time.
            PrefsHelper.putString(context, "gamesdk.conf", "device_id", deviceId);
        }
        return deviceId;
    }
}
