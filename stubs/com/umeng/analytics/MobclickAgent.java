// Stand-in for Umeng's analytics SDK (not served by any reachable registry): logs each event it
// is handed (tag "Umeng"); it sends nothing.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    public enum PageMode {
        AUTO
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.i("Umeng", "event " + eventId + " " + params);
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> params) {
        Log.i("Umeng", "event " + eventId + " " + params);
    }

    public static void setPageCollectionMode(PageMode mode) {
        Log.i("Umeng", "pageCollectionMode=" + mode);
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
        Log.i("Umeng", "catchUncaughtExceptions=" + enabled);
    }
}
