package com.milefen.gaming.protocol;

import com.google.gson.Gson;
import com.milefen.gaming.ads.AdNetworkConfig;

import java.util.Map;

/**
 * The server config carried by a heartbeat; parsed by Gson, so numbers in params are Doubles.
 */
public class HeartbeatData {
    private AdNetworkConfig[] adNetworks;
    /**
     * Numbers arrive as Double: a server 120 reads back as 120.0.
     */
    private Map<String, Object> params;
    private Map<String, Object> switches;
    /**
     * The 60 stays only when the JSON lacks heartbeatInterval; an explicit 0 replaces it.
     */
    private int heartbeatInterval = 60;
    private boolean debugMode;
    private Map<String, Object> settings;
    private long activationTime;
    private long serverTime;

    public AdNetworkConfig[] getAdNetworks() {
        return adNetworks;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, Object> getSwitches() {
        return switches;
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public long getActivationTime() {
        return activationTime;
    }

    public long getServerTime() {
        return serverTime;
    }

    /**
     * Re-serialises the parsed fields, so keys this class does not declare are dropped and 120 in
     * params appears as 120.0.
     */
    public String getRawData() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return getRawData();
    }
}
