package com.milefen.gaming.utils;

import com.milefen.gaming.protocol.ConfigResponse;
import com.milefen.gaming.remote.LocalConfigManager;

/**
 * Timing values sent with events: the session's duration and the age of the last server config.
 */
public class ConfigHelper {
    /**
     * volatile so a time written on one thread is seen by readers on others.
     */
    private static volatile long lastConfigTime;

    /**
     * Seconds since the session started.
     */
    public static long getDuration() {
        // Integer division rounds down, e.g. 2999 ms gives 2 seconds.
        return (System.currentTimeMillis() - LocalConfigManager.getInstance().getSessionStartTime()) / 1000;
    }

    /**
     * Milliseconds since the last successful config response, or 0 when none has arrived yet.
     */
    public static long getElapsedTime() {
        // 0 doubles as the "never received" marker.
        return lastConfigTime == 0 ? 0 : System.currentTimeMillis() - lastConfigTime;
    }

    public static void process(ConfigResponse response) {
        // Only code 0 counts; a null or failed response leaves the last time unchanged.
        if (response != null && response.getCode() == 0) {
            lastConfigTime = System.currentTimeMillis();
        }
    }
}
