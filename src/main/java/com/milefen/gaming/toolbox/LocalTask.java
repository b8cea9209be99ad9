package com.milefen.gaming.toolbox;

import com.milefen.gaming.toolbox.ranking.RankingRewardInfo;

import java.util.List;

/**
 * A ranking list of the login config; type 1 keeps the best score ever, others the day's.
 */
public class LocalTask {
    private String rankingKey;
    /**
     * 1 keeps the best score ever; any other value, the day's.
     */
    private int type;
    private int rankId;
    /**
     * Null when the server sends none.
     */
    private List<RankingRewardInfo> rewardInfoList;

    public String getRankingKey() {
        return rankingKey;
    }

    public int getType() {
        return type;
    }

    public int getRankId() {
        return rankId;
    }

    public List<RankingRewardInfo> getRewardInfoList() {
        return rewardInfoList;
    }
}
