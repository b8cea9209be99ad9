package com.milefen.gaming.model;

/**
 * What a successful heartbeat hands to the SDK's listener.
 */
public class SdkConfig {
    /**
     * Only the server time is passed on here; the full answer goes to LocalConfigManager.
     */
    private final long serverTime;

    public SdkConfig(long serverTime) {
        this.serverTime = serverTime;
    }

    public long getServerTime() {
        return serverTime;
    }
}
