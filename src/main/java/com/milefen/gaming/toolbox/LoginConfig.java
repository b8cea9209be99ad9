package com.milefen.gaming.toolbox;

import com.milefen.gaming.toolbox.signin.SigninConfig;

import java.util.Map;

/**
 * The player's config in the login answer.
 */
public class LoginConfig {
    private Integer configGroup;
    private long parentUserId;
    private Integer rewardUserId;
    private Map<String, String> extraParams;
    private Map<String, Object> redEnvelopeConfig;
    private SigninConfig signinConfig;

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

    public RedEnvelopeConfig getRedEnvelopeConfig() {
        return new RedEnvelopeConfig(redEnvelopeConfig);
    }

    public SigninConfig getSigninConfig() {
        return signinConfig;
    }
}
