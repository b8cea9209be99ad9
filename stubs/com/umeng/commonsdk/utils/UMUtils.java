// Stand-in for Umeng's analytics SDK (not served by any reachable registry): a random device
// token made once and kept in the app's preferences.
package com.umeng.commonsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UMUtils {

    public static String getUTDID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("umeng_stub", Context.MODE_PRIVATE);
        String id = prefs.getString("utdid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("utdid", id).apply();
        }
        return id;
    }
}
