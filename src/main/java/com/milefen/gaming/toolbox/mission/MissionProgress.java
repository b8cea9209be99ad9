package com.milefen.gaming.toolbox.mission;

/**
 * Where a mission stands: the stage and task id the server reports it under.
 */
public class MissionProgress {
    /**
     * Both fields stay 0 when not filled.
     */
    private int stage;
    private int ti;

    public int getStage() {
        return stage;
    }

    public int getTi() {
        return ti;
    }
}
