package com.milefen.gaming.utils;

import android.util.Log;

import com.milefen.gaming.GameSDK;

/**
 * SDK log: writes to logcat only while the manifest's GALNOVIO_LOGGABLE is true; debug lines also
 * need GALNOVIO_DEBUGABLE.
 */
public class Logger {
    private static final String SDK_TAG = "GalnovioSDK";
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    private static String format(String message, Object... args) {
        // Without args String.format is skipped, so a message containing a literal % is logged as
        // it is.
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    /**
     * trace and log are static and use SDK_TAG, not the instance tag.
     */
    public static void trace(String message) {
        if (GameSDK.isLoggable()) {
            Log.v(SDK_TAG, message);
        }
    }

    public static void log(String message, Object... args) {
        if (GameSDK.isLoggable()) {
            Log.i(SDK_TAG, format(message, args));
        }
    }

    public boolean isEnabled() {
        return GameSDK.isLoggable();
    }

    public boolean isDebugEnabled() {
        // Both flags must be true.
        return GameSDK.isLoggable() && GameSDK.isDebugable();
    }

    public void debug(String message, Object... args) {
        if (isDebugEnabled()) {
            Log.d(tag, format(message, args));
        }
    }

    public void debug(Throwable t) {
        if (isDebugEnabled()) {
            Log.d(tag, Log.getStackTraceString(t));
        }
    }

    public void info(String message) {
        if (isEnabled()) {
            Log.i(tag, message);
        }
    }

    /**
     * warn, error and exception always log, whatever the loggable flag says.
     */
    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }

    public void exception(Throwable t) {
        Log.e(tag, Log.getStackTraceString(t));
    }

    public void logError(Throwable t) {
        exception(t);
    }
}
