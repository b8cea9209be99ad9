package com.milefen.gaming.event;

import android.content.Context;

import com.google.gson.Gson;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.remote.ProcessIdManager;
import com.milefen.gaming.remote.SessionManager;
import com.milefen.gaming.utils.DeviceUtils;

/**
 * An event that waits in the EventQueue until the server has it. Its JSON (the fields of the
 * concrete class) is both the stored payload and the body that is posted.
 */
public abstract class CachedEvent {
    /**
     * transient: Gson leaves recordId and payload out of the JSON, so the queue's bookkeeping
     * never enters the stored or posted body.
     */
    private transient int recordId;
    private transient String payload;
    private String event;
    private long timestamp;
    private String sessionId;
    private String processId;
    private String deviceId;
    private Integer uid;

    /**
     * For Gson when a stored event is rebuilt; every field stays at its default until parsing
     * fills it.
     */
    protected CachedEvent() {
    }

    protected CachedEvent(Context context, String event) {
        this.event = event;
        this.timestamp = System.currentTimeMillis();
        this.sessionId = SessionManager.getInstance().getSessionId(context);
        this.processId = ProcessIdManager.getInstance().getProcessId(context);
        this.deviceId = DeviceUtils.getDeviceId(context);
        // A null uid is left out of the JSON, since Gson omits nulls by default.
        this.uid = LocalConfigManager.getInstance().getRewardUserId();
    }

    /**
     * Rebuilds a stored event as the class it was stored from.
     */
    public static CachedEvent parse(String json, Class<?> eventClass) {
        // eventClass must be a CachedEvent subclass, or the cast throws ClassCastException.
        return (CachedEvent) new Gson().fromJson(json, eventClass);
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    /**
     * The stored text once read back from the queue; before that, the event as JSON.
     */
    public String getPayload() {
        // Until setPayload, each call serialises afresh, so field changes show up in the JSON.
        return payload != null ? payload : new Gson().toJson(this);
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getBody() {
        return getPayload();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getProcessId() {
        return processId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Integer getUid() {
        return uid;
    }
}
