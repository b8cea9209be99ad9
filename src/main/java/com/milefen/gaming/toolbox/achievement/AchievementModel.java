package com.milefen.gaming.toolbox.achievement;

/**
 * An achievement of the player, from the login answer.
 */
public class AchievementModel {
    private String key;
    private String name;
    /**
     * Defaults to false, so an achievement with no completed value reads as not done.
     */
    private boolean completed;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isCompleted() {
        return completed;
    }
}
