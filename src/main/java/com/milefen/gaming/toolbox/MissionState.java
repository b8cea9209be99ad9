package com.milefen.gaming.toolbox;

import com.milefen.gaming.toolbox.mission.MissionConfig;
import com.milefen.gaming.toolbox.mission.MissionProgress;

import java.util.List;
import java.util.Map;

/**
 * The day's missions from the login config: each mission's progress by key, and the missions
 * themselves with the count left.
 */
public class MissionState {
    /**
     * Keyed by mission key; null when the login answer has no tasks.
     */
    private Map<String, MissionProgress> tasks;
    private List<MissionConfig> missions;

    public Map<String, MissionProgress> getTasks() {
        return tasks;
    }

    public List<MissionConfig> getMissions() {
        return missions;
    }
}
