package com.milefen.gaming.toolbox;

import com.milefen.gaming.toolbox.achievement.AchievementModel;
import com.milefen.gaming.toolbox.ranking.UnclaimedReward;

import java.util.List;
import java.util.Map;

/**
 * The "data" object of every toolbox answer (login, red envelopes, payment, rankings); each call
 * fills the fields it needs.
 */
public class OrderResult {
    // red envelopes
    private Boolean unopened;
    /**
     * Boxed fields stay null when a call does not send them, so absent and zero differ; primitive
     * fields read 0 or false instead.
     */
    private Integer amount;
    private Integer balance;
    private Integer envelopeCount;
    private Long doublingId;
    private Long totalNo;
    private Integer todayRemaining;
    private Map<String, Integer> coupon;
    /**
     * Primitive: absent reads 0; setClaimTime lets the client fill it after parsing.
     */
    private long claimTime;
    private Integer minWithdrawalAmount;
    private List<WithdrawalInfo> withdrawalInfos;
    private Integer status;
    // payment
    private String orderNo;
    /**
     * Null on answers that carry no payment data.
     */
    private String signUrl;
    private String resultCode;
    private String mhtOrderNo;
    private List<CommonResponseDataProduct> products;
    // rankings
    private List<CommonResponseDataRank> rankList;
    /**
     * Read 0 when the answer carries no ranking data.
     */
    private int ranking;
    private int score;
    // account
    private int userId;
    /**
     * Raw Map: Gson builds nested maps and lists with numbers as Double, so 3 reads 3.0.
     */
    private Map gameData;
    private String nickName;
    private int sex;
    private String headUrl;
    private List<AchievementModel> achievements;
    private int version;
    private long installTime;
    /**
     * Null when the answer has no config object.
     */
    private LoginConfig config;
    private long syncTime;
    private long sessionStartTime;
    private UnclaimedReward unclaimedData;
    private UserInfo userInfo;

    public Boolean getUnopened() {
        return unopened;
    }

    public Integer getAmount() {
        return amount;
    }

    public Integer getBalance() {
        return balance;
    }

    public Integer getEnvelopeCount() {
        return envelopeCount;
    }

    public Long getDoublingId() {
        return doublingId;
    }

    public Long getTotalNo() {
        return totalNo;
    }

    public Integer getTodayRemaining() {
        return todayRemaining;
    }

    public Map<String, Integer> getCoupon() {
        return coupon;
    }

    public long getClaimTime() {
        return claimTime;
    }

    /**
     * The only setter on this class; every other field keeps its parsed value.
     */
    public void setClaimTime(long claimTime) {
        this.claimTime = claimTime;
    }

    public Integer getMinWithdrawalAmount() {
        return minWithdrawalAmount;
    }

    public List<WithdrawalInfo> getWithdrawalInfos() {
        return withdrawalInfos;
    }

    public Integer getStatus() {
        return status;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getSignUrl() {
        return signUrl;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getMhtOrderNo() {
        return mhtOrderNo;
    }

    public List<CommonResponseDataProduct> getProducts() {
        return products;
    }

    public List<CommonResponseDataRank> getRankList() {
        return rankList;
    }

    public int getRanking() {
        return ranking;
    }

    public int getScore() {
        return score;
    }

    public Map getGameData() {
        return gameData;
    }

    public String getNickName() {
        return nickName;
    }

    public int getSex() {
        return sex;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public List<AchievementModel> getAchievements() {
        return achievements;
    }

    public int getVersion() {
        return version;
    }

    public long getInstallTime() {
        return installTime;
    }

    public LoginConfig getConfig() {
        return config;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    public UnclaimedReward getUnclaimedData() {
        return unclaimedData;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
