/*
 * Keeps a session id in the "gamesdk.conf" preferences under "session_id", and creates one when
 * none is stored. The id is built from the current time. Once startSession() has recorded a start
 * time in the shared static field, the id also carries the time elapsed since then.
 */
package com.milefen.gaming.remote;

import android.content.Context;

import com.milefen.gaming.utils.Logger;
import com.milefen.gaming.utils.PrefsHelper;

public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();
    private static Logger logger = new Logger(SessionManager.class.getSimpleName());
    private static long sessionStartTime;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    private String buildSessionId() {
        final long now = System.currentTimeMillis();
        if (sessionStartTime == 0) {
            // we have not called startSession() yet.
            return Long.toString(now);
        }
        // For example, a start at 1000 ms and a reset at 4500 ms give "4500-3500".
        return Long.toString(now) + "-" + Long.toString(now - sessionStartTime);
    }

    public String getSessionId(Context context) {
        String sessionIdStr = PrefsHelper.getString(context, "gamesdk.conf", "session_id");
        if (sessionIdStr == null || sessionIdStr.isEmpty()) {
            sessionIdStr = resetSessionId(context);
        }
        return sessionIdStr;
    }

    public void startSession() {
        sessionStartTime = System.currentTimeMillis();
    }

    public String resetSessionId(final Context context) {
        String newSessionId = buildSessionId();
        if (!PrefsHelper.putString(context, "gamesdk.conf",
                "session_id", newSessionId)) {
            logger.error("Fail to reset session id.");
        } else {
            logger.info("New sessionID: " + newSessionId);
        }
        // The new id is returned even when saving fails, so a later getSessionId() will build
        // another one.
        return newSessionId;
    }
}
