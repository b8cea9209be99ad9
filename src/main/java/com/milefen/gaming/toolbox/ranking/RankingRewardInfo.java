package com.milefen.gaming.toolbox.ranking;

/**
 * The reward for a place in a ranking list.
 */
public class RankingRewardInfo {
    /**
     * One place and its amount; there are no setters.
     */
    private int rank;
    private int amount;

    public int getRank() {
        return rank;
    }

    public int getAmount() {
        return amount;
    }
}
