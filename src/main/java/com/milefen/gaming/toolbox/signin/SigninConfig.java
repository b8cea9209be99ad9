package com.milefen.gaming.toolbox.signin;

import java.util.List;

/**
 * The daily sign-in rewards, from the login answer.
 */
public class SigninConfig {
    private List<Integer> rewards;

    /**
     * Returns the held list itself, not a copy; null until filled.
     */
    public List<Integer> getRewards() {
        return rewards;
    }
}
