package com.milefen.gaming.toolbox;

import android.content.Context;

import com.milefen.gaming.GameSDK;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.utils.DeviceUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * The parameters of one toolbox request, sent as its JSON body; unset fields are left out. The app
 * key and the player's id are filled in from the start.
 */
public class RequestParams {
    /**
     * transient keeps the Context out of the JSON that Gson writes.
     */
    private transient Context context;
    private String key;
    private Integer uid;
    private String deviceId;
    private String channel;
    private Long timestamp;
    private String token;
    private Integer appId;
    private String sign;
    // account
    private String inviteCode;
    private String code;
    private Integer parentId;
    private Map gameData;
    // red envelopes
    private String placement;
    private Integer envelopeId;
    private String level;
    private String source;
    private Long doublingId;
    private Long rewardId;
    private Integer amount;
    private String account;
    private Integer page;
    private Integer size;
    private Integer pageNo;
    private Integer pageSize;
    // payment
    private Integer productId;
    private String payChannel;
    private String clientIp;
    // rankings
    private Integer userId;
    private Integer score;
    private String rankingKey;
    private Integer rankId;

    /**
     * The uid is taken from LocalConfigManager when the object is built, so params made before the
     * id changes keep the old one.
     */
    public RequestParams(Context context) {
        this.context = context;
        this.key = GameSDK.getAppKey();
        this.uid = LocalConfigManager.getInstance().getRewardUserId();
    }

    /**
     * Adds the device, channel and time of the request.
     */
    public void prepare() {
        // The id is generated and stored on first use.
        this.deviceId = DeviceUtils.getDeviceId(context);
        this.channel = GameSDK.getChannel();
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Signs the request: the MD5 of key, user id, time and token.
     */
    public void sign() {
        try {
            // Call after prepare(): before it, timestamp is null and the text contains the word
            // null in its place.
            String text = key + uid + timestamp + token;
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // %032x keeps the leading zeros that BigInteger drops, e.g. a digest starting with
            // byte 0x0a gives "0a…", not "a…".
            this.sign = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public String getKey() {
        return key;
    }

    /**
     * The key also goes into the query string that send builds.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public Integer getUid() {
        return uid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Primitive parameter: once set, appId cannot go back to null and is always sent.
     */
    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public void setGameData(Map gameData) {
        this.gameData = gameData;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setEnvelopeId(Integer envelopeId) {
        this.envelopeId = envelopeId;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDoublingId(Long doublingId) {
        this.doublingId = doublingId;
    }

    public void setRewardId(Long rewardId) {
        this.rewardId = rewardId;
    }

    /**
     * Passing null leaves amount out of the body.
     */
    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * These int setters box their value, so the field is always sent after the call.
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setRankingKey(String rankingKey) {
        this.rankingKey = rankingKey;
    }

    public void setRankId(int rankId) {
        this.rankId = rankId;
    }
}
