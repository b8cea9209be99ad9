package com.milefen.gaming.toolbox.mission;

/**
 * A mission the player completed.
 */
public class MissionCompletedModel {
    /**
     * Getters only; unfilled fields stay 0 or null.
     */
    private String missionKey;
    private int stage;
    private int ti;
    private int value;
    private long time;

    public String getMissionKey() {
        return missionKey;
    }

    public int getStage() {
        return stage;
    }

    public int getTi() {
        return ti;
    }

    public int getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }
}
