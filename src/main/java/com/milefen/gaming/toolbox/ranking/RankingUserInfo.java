/*
 * Holds one leaderboard entry for display, copied field by field from a CommonResponseDataRank,
 * with Gson names matching the server's JSON keys. The image and nickname getters prefer the
 * weHeadimgurl and weNickname values when those are non-empty, and they write the preferred value
 * back into the stored field.
 */
package com.milefen.gaming.toolbox.ranking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milefen.gaming.toolbox.CommonResponseDataRank;

import org.apache.commons.lang.StringUtils;

public class RankingUserInfo  {


    @SerializedName("headImg")
    @Expose
    private String headImg;

    @SerializedName("nickname")
    @Expose
    private String nickname;

    @SerializedName("ranking")
    @Expose
    private int ranking;

    @SerializedName("score")
    @Expose
    private int score;

    @SerializedName("userId")
    @Expose
    private int userId;

    @SerializedName("weHeadimgurl")
    @Expose
    private String weHeadimgurl;

    @SerializedName("weNickname")
    @Expose
    private String weNickname;



    public RankingUserInfo(CommonResponseDataRank commonResponseDataRank) {
        this.nickname = commonResponseDataRank.getNickname();
        this.headImg = commonResponseDataRank.getHeadImg();
        this.score = commonResponseDataRank.getScore();
        this.ranking = commonResponseDataRank.getRanking();
        this.userId = commonResponseDataRank.getUserId();
        this.weHeadimgurl = commonResponseDataRank.getWeHeadimgurl();
        this.weNickname = commonResponseDataRank.getWeNickname();
    }

    public String getHeadImg() {

        // Overwrites headImg, so once weHeadimgurl is non-empty the original image value is no
        // longer returned.
        if(StringUtils.isNotEmpty(weHeadimgurl)) headImg = weHeadimgurl;

        return headImg;
    }

    public String getNickname() {

        // The same preference applies to the nickname, so a non-empty weNickname wins over any
        // nickname set earlier, including one set through setNickname.
        if(StringUtils.isNotEmpty(weNickname)) nickname = weNickname;

        return nickname;
    }

    public int getRanking() {
        return ranking;
    }

    public int getScore() {
        return score;
    }

    public int getUserId() {
        return userId;
    }
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
