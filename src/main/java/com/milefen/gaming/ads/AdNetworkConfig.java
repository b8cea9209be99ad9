package com.milefen.gaming.ads;

/**
 * One ad network of the server config.
 */
public class AdNetworkConfig {
    /**
     * Filled by Gson from the heartbeat; with no setters, values come only from parsing.
     */
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "AdNetworkConfig{id=" + id + ", name=" + name + '}';
    }
}
