package com.milefen.gaming.toolbox.ranking;

/**
 * A ranking reward the player has not received yet; it may be received for duration ms from its
 * arrival.
 */
public class UnclaimedReward {
    private long rewardId;
    private int amount;
    private String desc;
    private long duration;
    private long startTimestamp;

    public long getRewardId() {
        return rewardId;
    }

    public int getAmount() {
        return amount;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * setStartTimestamp must be called first; until then the start is 0 and the end equals
     * duration, e.g. 60000.
     */
    public long getEndTimestamp() {
        return startTimestamp + duration;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }
}
