package com.milefen.gaming.protocol;

/**
 * The heartbeat's answer; code 0 means success.
 */
public class ConfigResponse {
    private int code;
    private String message;
    /**
     * Null when the answer has no data; HeartbeatTask then does not call its listener.
     */
    private HeartbeatData data;

    public int getCode() {
        return code;
    }

    public HeartbeatData getData() {
        return data;
    }
}
