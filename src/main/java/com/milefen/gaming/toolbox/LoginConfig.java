package com.milefen.gaming.toolbox;

import com.milefen.gaming.toolbox.signin.SigninConfig;

import java.util.List;
import java.util.Map;

/**
 * The player's config in the login answer.
 */
public class LoginConfig {
    private Integer configGroup;
    /**
     * Primitive: reads 0 when the answer lacks it.
     */
    private long parentUserId;
    /**
     * Integer, so a missing id stays null rather than 0.
     */
    private Integer rewardUserId;
    private Map<String, String> extraParams;
    /**
     * Kept as a raw map; Gson gives numbers in it as Double.
     */
    private Map<String, Object> redEnvelopeConfig;
    private SigninConfig signinConfig;
    private List<LocalTask> localTasks;
    private List<RedEnvelopeBuff> redEnvelopeBuffs;
    private MissionState missionState;

    public Integer getConfigGroup() {
        return configGroup;
    }

    public long getParentUserId() {
        return parentUserId;
    }

    public Integer getRewardUserId() {
        return rewardUserId;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    /**
     * Each call builds a new RedEnvelopeConfig around the raw map.
     */
    public RedEnvelopeConfig getRedEnvelopeConfig() {
        return new RedEnvelopeConfig(redEnvelopeConfig);
    }

    public SigninConfig getSigninConfig() {
        return signinConfig;
    }

    public List<LocalTask> getLocalTasks() {
        return localTasks;
    }

    public List<RedEnvelopeBuff> getRedEnvelopeBuffs() {
        return redEnvelopeBuffs;
    }

    public MissionState getMissionState() {
        return missionState;
    }
}
