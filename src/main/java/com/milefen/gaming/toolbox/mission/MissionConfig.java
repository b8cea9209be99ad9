package com.milefen.gaming.toolbox.mission;

/**
 * A mission and how many times it may still be completed today.
 */
public class MissionConfig {
    private String missionKey;
    private String name;
    private int value;
    private int count;
    private boolean multiple;

    public String getMissionKey() {
        return missionKey;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }

    public boolean isMultiple() {
        return multiple;
    }

    /**
     * Stops at 0: calling it again when no completions remain leaves count at 0, never negative.
     */
    public void reduceCount() {
        if (count > 0) {
            count--;
        }
    }
}
