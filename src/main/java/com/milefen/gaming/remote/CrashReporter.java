package com.milefen.gaming.remote;

import android.content.Context;
import android.util.Log;

import com.milefen.gaming.event.TrackingEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports errors, and uncaught exceptions before the previous handler runs, as "yl_error" events.
 */
public class CrashReporter {
    private static Context context;
    private static EventSink eventSink;

    public static void init(Context appContext, EventSink sink) {
        context = appContext;
        eventSink = sink;
        // Chained: the earlier handler still runs after the report, so the platform's crash
        // handling is kept.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            reportError(error, "uncaught");
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    public static void reportError(Throwable error, String where) {
        // Before init nothing is reported.
        if (eventSink == null) {
            return;
        }
        TrackingEvent event = new TrackingEvent(context, "yl_error", where);
        Map<String, Object> params = new HashMap<>();
        params.put("error", Log.getStackTraceString(error));
        event.setParams(params);
        // submit returns at once; storing and posting happen later on the sink's worker thread.
        eventSink.submit(event);
    }
}
