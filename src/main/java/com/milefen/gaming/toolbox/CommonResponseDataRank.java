package com.milefen.gaming.toolbox;

/**
 * One row of a ranking list.
 */
public class CommonResponseDataRank {
    private int userId;
    private String nickname;
    private String headImg;
    private int score;
    private int ranking;
    /**
     * Gson matches these by name to the server's keys, so renaming one stops it being filled.
     */
    private String weNickname;
    private String weHeadimgurl;

    public int getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * The only setter: the nickname can be replaced after parsing, the rest stays as received.
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadImg() {
        return headImg;
    }

    public int getScore() {
        return score;
    }

    public int getRanking() {
        return ranking;
    }

    public String getWeNickname() {
        return weNickname;
    }

    public String getWeHeadimgurl() {
        return weHeadimgurl;
    }
}
