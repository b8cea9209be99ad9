package com.milefen.gaming.remote;

import com.milefen.gaming.GameSDK;
import com.milefen.gaming.event.CachedEvent;

import java.util.EnumMap;
import java.util.Map;

/**
 * Sends what the EventQueue holds to the report URL, one EventPoster per event. An event the server
 * took leaves the queue; any other stays, and the queue offers it again 30 seconds later.
 */
public class EventClient {
    /**
     * At most 50 events per sendPending; the rest wait for a later round.
     */
    private static final int BATCH_SIZE = 50;

    public enum HeaderKey {
        SESSION_ID("X-Session-Id"),
        PROCESS_ID("X-Process-Id"),
        DEVICE_ID("X-Device-Id"),
        USER_ID("X-User-Id"),
        APP_KEY("X-App-Key"),
        CHANNEL("X-Channel");

        private final String name;

        HeaderKey(String name) {
            this.name = name;
        }

        public String headerName() {
            return name;
        }
    }

    public static class HttpResult {
        final int status;
        final String body;
        final Throwable error;

        HttpResult(int status, String body, Throwable error) {
            this.status = status;
            this.body = body;
            this.error = error;
        }
    }

    private final EventQueue queue;

    EventClient(EventQueue queue) {
        this.queue = queue;
    }

    /**
     * Session, process, device and user come from the event as created; app key and channel are
     * read at send time.
     */
    private static Map<HeaderKey, Object> headers(CachedEvent event) {
        Map<HeaderKey, Object> headers = new EnumMap<>(HeaderKey.class);
        headers.put(HeaderKey.SESSION_ID, event.getSessionId());
        headers.put(HeaderKey.PROCESS_ID, event.getProcessId());
        headers.put(HeaderKey.DEVICE_ID, event.getDeviceId());
        headers.put(HeaderKey.USER_ID, event.getUid());
        headers.put(HeaderKey.APP_KEY, GameSDK.getAppKey());
        headers.put(HeaderKey.CHANNEL, GameSDK.getChannel());
        return headers;
    }

    void sendPending() {
        String url = LocalConfigManager.getInstance().getReportUrl();
        for (CachedEvent event : queue.readEvents(BATCH_SIZE)) {
            // Null entries are skipped without being touched or removed.
            if (event == null) {
                continue;
            }
            // Touched before the post, so the queue's 30-second wait for a retry counts from this
            // attempt.
            queue.touchEvent(event.getRecordId());
            HttpResult result = new EventPoster(url, event, headers(event)).send();
            // Only status 200 removes the event; any other outcome leaves it, so a post the server
            // took but whose answer was lost is sent again.
            if (result.status == 200) {
                queue.removeEvent(event.getRecordId());
            }
        }
    }
}
