package com.milefen.gaming.toolbox;

/**
 * A player's public profile (the inviting parent's, or one's own after a WeChat login).
 */
public class UserInfo {
    /**
     * Getters only; any field not filled keeps 0 or null.
     */
    private int userId;
    private String nickName;
    private int sex;
    private String headUrl;

    public int getUserId() {
        return userId;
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
}
