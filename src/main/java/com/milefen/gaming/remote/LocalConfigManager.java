/*
 * Keeps the SDK's configuration and per-user state in a singleton that init must create before
 * getInstance will return it. Server configuration arrives through handleConfigResponse, which
 * stores the heartbeat data, rebuilds the ad-network map through applyConfig, saves the raw
 * response and notifies the registered listener. Durable values such as install data, activation
 * time, launch and level counters, scores, rankings and mission state live in the gamesdk.conf
 * shared preferences. Many of them are mirrored in fields that the getters fill from preferences
 * while the field is empty or zero. Score, ranking and mission records are stored as JSON maps
 * keyed by an id, and a "today" entry resets the daily data when the date changes.
 */
package com.milefen.gaming.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.milefen.gaming.ApiConfig;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.ads.AdNetworkConfig;
import com.milefen.gaming.protocol.ConfigResponse;
import com.milefen.gaming.protocol.HeartbeatData;
import com.milefen.gaming.toolbox.LocalTask;
import com.milefen.gaming.toolbox.MissionState;
import com.milefen.gaming.toolbox.OrderResult;
import com.milefen.gaming.toolbox.RedEnvelopeBuff;
import com.milefen.gaming.toolbox.RedEnvelopeConfig;
import com.milefen.gaming.toolbox.RedEnvelopeTools;
import com.milefen.gaming.toolbox.achievement.AchievementModel;
import com.milefen.gaming.toolbox.mission.MissionConfig;
import com.milefen.gaming.toolbox.signin.SigninConfig;
import com.milefen.gaming.utils.ConfigHelper;
import com.milefen.gaming.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;

public class LocalConfigManager {
    private static Logger logger = new Logger(LocalConfigManager.class.getSimpleName());
    private static LocalConfigManager instance = null;
    private SharedPreferences prefs = null;
    private boolean debugMode = false;
    /**
     * Defaults to 60 and is replaced by applyConfig from the heartbeat data; toString labels it in
     * seconds.
     */
    private int heartbeatInterval = 60;
    /**
     * Null until handleConfigResponse receives a response with code 0 and data. While it is null,
     * the static accessors return empty results.
     */
    private HeartbeatData heartbeatResponse = null;
    /**
     * Keyed by AdNetworkConfig id. applyConfig replaces the whole map, so entries from an older
     * configuration do not survive.
     */
    private Map<Integer, AdNetworkConfig> adNetworks = new HashMap<>();
    /**
     * Null or 0 means not yet loaded or never set; getActivationTime then falls back to the
     * "act_time" preference.
     */
    private Long activationTime;
    public Map<String, Boolean> boolFlags = new HashMap<>();
    public Map<String, OrderResult> toolboxMap = new HashMap<>();
    public long syncTime =0;
    private ConfigUpdateListener updateListener = null;
    public Map<String,RedEnvelopeTools> redEnvelopeTools = new HashMap<>();
    /**
     * Kept in memory only. setSessionStartTime accepts the first nonzero value, and
     * getLastActivityTime uses this value as a fallback.
     */
    private long sessionStartTime;
    private String sessionId;
    //最后一次操作时间
    private long lastActivityTime;
    private int balance;
    private Integer rewardUserId;
    private int rewardAdTimes;
    private long parentUserId;
    private String parentUserInfo;
    private long installTime;
    private String installVersion;
    private String installChannel;
    private SigninConfig signinConfig;
    private List<LocalTask> localTasks;
    private RedEnvelopeConfig redEnvelopeConfig;
    private Integer configGroup;
    private Integer turntableId;
    private String userLoginDate;
    private List<RedEnvelopeBuff> redEnvelopeBuffs;
    private List<AchievementModel> achievements;
    /**
     * Refreshed from the "level_id" preference, default 1, each time getLevelId runs.
     */
    public int levelId;
    public Map<String,String> extraParams;
    private String extraInfo;
    private boolean newUser;
    /**
     * A mirror of the "launch_times" preference; getLaunchTimes and recordLaunch overwrite it.
     */
    private long launchTimes;

    /**
     * The context argument is not used. init assigns prefs right after construction, and every
     * method that reads preferences depends on that assignment.
     */
    private LocalConfigManager(Context context){}

    /**
     * 获取广告信息
     */
    public static AdNetworkConfig[] getAdNetworks() {
        // Returns an empty array before any successful config response. Afterwards it returns the
        // heartbeat's array as delivered, which can contain ids that applyConfig dropped as
        // duplicates from adNetworks.
        if (LocalConfigManager.getInstance().heartbeatResponse == null)
            return new AdNetworkConfig[0];
        return LocalConfigManager.getInstance().heartbeatResponse.getAdNetworks();
    }

    /**
     * Returns an empty map when there is no heartbeat data or it has no params; otherwise it
     * returns the heartbeat's own params map.
     */
    public static Map<String, Object> getHeartbeatParams() {
        if (LocalConfigManager.getInstance().heartbeatResponse == null)
            return new HashMap<String, Object>();

        if (LocalConfigManager.getInstance().heartbeatResponse.getParams() == null)
            return new HashMap<String, Object>();

        return LocalConfigManager.getInstance().heartbeatResponse.getParams();
    }

    /**
     * Never creates the instance. Without a prior init it throws IllegalStateException, and the
     * message depends only on whether GameSDK reports itself initialized.
     */
    public static LocalConfigManager getInstance() {
        if (null == instance) {
            if (GameSDK.isInitialized()) {
                throw new IllegalStateException("LocalConfigManager has not been initialized, please call init() first.");
            } else {
                throw new IllegalStateException(
                        String.format("%s has not been successfully initialized", "Gaming Kit"));
            }
        }
        return instance;
    }

    /**
     * Writes every stored preference entry at info level, and only when the logger is enabled. It
     * reads the static instance directly, so it must run after init has set prefs.
     */
    private static void logLocalConfig() {
        if (logger.isEnabled()) {
            logger.info("================Local persistent config================");
            for (Map.Entry<String, ?> entry : instance.prefs.getAll().entrySet()) {
                logger.info(String.format("%s: %s", entry.getKey(), entry.getValue()));
            }
            logger.info("========================================================");
        }
    }

    /**
     * A second call logs a warning and keeps the first instance; the new context is ignored.
     */
    public static void init(Context context) {
        if (null != instance) {
            Log.w("GamingKit", LocalConfigManager.class.getSimpleName() + " already initialized");
            return;
        }
        instance = new LocalConfigManager(context);
        // prefs must be set before getServiceCode, saveServiceCode and logLocalConfig below,
        // because they all read or write it.
        instance.prefs = context.getSharedPreferences("gamesdk.conf", Context.MODE_PRIVATE);

        // The constructor never sets heartbeatResponse, so on a fresh instance this branch does
        // not run and adNetworks stays empty until handleConfigResponse succeeds.
        if (null != instance.heartbeatResponse) {
            instance.applyConfig(instance.heartbeatResponse);
        }

        //服务版本与本地记录不一致进行更新
        if (64 != instance.getServiceCode()) {
            // The stored svc value is 0 until saveServiceCode first runs. A fresh install
            // therefore logs "from 0 to 64" and stores 64, and later starts with the same stored
            // value skip this block.
            logger.info(String.format("SDK version changed from %d to %d", instance.getServiceCode(), 64));
            instance.saveServiceCode(64);
        }
        logLocalConfig();
    }

    /**
     * Copies the "event" switch string into preferences and overwrites heartbeatInterval and
     * debugMode. It then rebuilds adNetworks from scratch, where the first config for each id
     * wins. For example, ids 3, 5, 3 produce keys 3 and 5, and the second 3 is logged as a
     * duplicate.
     */
    private void applyConfig(HeartbeatData respObj) {
        //保存由于开关根据配置动态生成的key
        if(null != respObj.getSwitches() && respObj.getSwitches() instanceof Map){
            if(null != respObj.getSwitches().get("event")){
                String event =(String) respObj.getSwitches().get("event");
                prefs.edit().putString("event",event).apply();
            }
        }
        this.heartbeatInterval = respObj.getHeartbeatInterval();
        this.debugMode = respObj.isDebugMode();
        respObj.getSettings();
        this.adNetworks = new HashMap();
        if (null != respObj.getAdNetworks()) {
            for (AdNetworkConfig adConf : respObj.getAdNetworks()) {
                if (this.adNetworks.keySet().contains(adConf.getId())) {
                    logger.error("duplicate ad network config: " + adConf);
                } else {
                    this.adNetworks.put(adConf.getId(), adConf);
                }
            }
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one. handleConfigResponse
     * invokes it while holding this manager's lock.
     */
    public static void setUpdateListener(ConfigUpdateListener listener) {
        LocalConfigManager.getInstance().updateListener = listener;
    }

    /**
     * 获取广告网络配置
     */
    public static AdNetworkConfig getAdNetwork(int id) {
        // adNetworks is empty until applyConfig has run once, so calling this earlier, or with an
        // unknown id, returns null.
        return LocalConfigManager.getInstance().adNetworks.get(id);
    }



    /**
     * 获取状态控制
     */
    public Map getStateControl() {
        // With a target of Map.class, Gson builds a generic map in which JSON numbers become
        // Double. The "{}" default yields an empty map when nothing is saved.
        String json = prefs.getString("state_control", "{}");
        return new Gson().fromJson(json, Map.class);
    }

    /**
     * Formats the device's current date in its default time zone as yyyy-MM-dd. The daily score,
     * ranking and mission records compare their stored "today" entry against this string.
     */
    public String getTodayDate() {
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(dt);
    }

    public String getSessionId() {
        return sessionId;
    }

    public Integer getConfigGroup() {
        return configGroup;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isNewUser() {
        return newUser;
    }

    /**
     * Reads the stored count, adds one, then saves it and mirrors it in the field. A stored 4
     * becomes 5, and a first launch gives 1.
     */
    public void recordLaunch() {
        long launches = getLaunchTimes() + 1;
        prefs.edit().putLong("launch_times", launches).apply();
        launchTimes = launches;
    }

    public void incrementLevelId() {
        // getLevelId defaults to 1, so the first call stores 2.
        this.levelId = getLevelId() + 1;
        prefs.edit().putInt("level_id", this.levelId).apply();
    }

    public void incrementRewardAdTimes() {
        // The stored count defaults to 0, so the first call stores 1.
        this.rewardAdTimes = getRewardAdTimes() + 1;
        prefs.edit().putInt("reward_ad_times", this.rewardAdTimes).apply();
    }

    public void markActivity(){
        // Kept in memory only; getLastActivityTime falls back to the session start while this is
        // 0.
        lastActivityTime = System.currentTimeMillis();
    }

    public int getHistoryRanking(String sid) {

        // The "history_ranking" preference is a JSON map from sid to a number written as a string.
        // The method returns -1 when the sid has no entry.
        String historyRanking = prefs.getString("history_ranking","{}");
        Map<String,String> historyMap = new Gson().fromJson(historyRanking,Map.class);
        if(historyMap.containsKey(sid)){
            return Integer.parseInt(historyMap.get(sid));
        }
        return -1;
    }

    public List<AchievementModel> getAchievements() {
        // When nothing is set it returns a new empty list each call, so additions to that list are
        // not kept.
        return null == achievements ? new ArrayList<>() : achievements;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void saveHistoryRanking(int score ,String sid) {
        // The lock covers the read, modify and write of the whole JSON map, so two concurrent
        // saves cannot drop each other's entry. The ranking is overwritten whatever its value,
        // unlike saveHistoryScore.
        synchronized (this) {
            String historyRanking = prefs.getString("history_ranking", "{}");
            Map<String, String> historyMap = new Gson().fromJson(historyRanking, Map.class);
            historyMap.put(sid, score+"");
            prefs.edit().putString("history_ranking", new Gson().toJson(historyMap)).apply();
        }
    }

    public void setInstallTime(long installTime) {
        // Write-once: stores only while no install time is known. The field stays 0 here, so the
        // next getInstallTime reads the newly stored value.
        if(getInstallTime() == 0) {
            prefs.edit().putLong("install_time", installTime).apply();
        }
    }

    public void handleConfigResponse(ConfigResponse configResponse) {
        // Runs before the success check, so ConfigHelper.process sees null and failed responses
        // too.
        ConfigHelper.process(configResponse);
        synchronized (this){
            // Only code 0 with non-null data updates state; other responses leave the previous
            // heartbeat data and ad networks in place.
            if (null != configResponse && configResponse.getCode() == 0) {
                this.heartbeatResponse = configResponse.getData();
                if (null != this.heartbeatResponse) {
                    // Adopts the server's activation time only when it is positive and no local
                    // one exists. A stored nonzero value is never overwritten here.
                    if(this.heartbeatResponse.getActivationTime() >0 && (null == getActivationTime() || getActivationTime() == 0)){
                        LocalConfigManager.getInstance().setActivationTime(this.heartbeatResponse.getActivationTime());
                    }
                    this.applyConfig(this.heartbeatResponse);
                    // The raw response text is saved under "resp_data", alongside the parsed data
                    // kept in memory.
                    prefs.edit().putString("resp_data", this.heartbeatResponse.getRawData()).apply();
                    logger.debug("Conf updated: " + prefs.getAll());
                    logLocalConfig();
                    if (null != this.updateListener) {
                        this.updateListener.onLocalConfigUpdated();
                    }
                }
            }
        }
    }

    public void setRedEnvelopeConfig(RedEnvelopeConfig redEnvelopeConfig) {
        this.redEnvelopeConfig = redEnvelopeConfig;
    }

    public void saveMissionTask(MissionState missionState) {
        // The "mission_task" preference is a map with a "today" date and a "mission_task" entry
        // holding the MissionState as JSON. If the stored date already equals today, the call is
        // ignored, so this method saves at most once per day.
        String missionTask = prefs.getString("mission_task", "{}");
        Gson gson = new Gson();
        Map<String, String> missionMap = gson.fromJson(missionTask, Map.class);
        String today = missionMap.get("today");
        //过日期 刷新数据 否则不做处理
        if (today == null || !getTodayDate().equals(today)) {
            //serialize the state
            if(null != missionState){
                missionMap.clear();
                missionMap.put("today", getTodayDate());
                missionMap.put("mission_task", gson.toJson(missionState, MissionState.class));
                prefs.edit().putString("mission_task", gson.toJson(missionMap, Map.class)).apply();
            }
        }
    }

    public void setSigninConfig(SigninConfig signinConfig) {
        this.signinConfig = signinConfig;
    }

    public void setRewardUserId(Integer userId) {
        synchronized (this){
            this.rewardUserId = userId;
            // Logs the previously stored id before overwriting it.
            Log.d("LocalConfigManager", "setTurntRecord: " + prefs.getInt("re_user_id", 0));
            // The Integer is unboxed for putInt.
            prefs.edit().putInt("re_user_id", this.rewardUserId).apply();
        }
    }

    public void setActivationTime(Long activationTime) {
        synchronized (this){
            // Updates the field and the "act_time" preference together under the lock.
            this.activationTime = activationTime;
            prefs.edit().putLong("act_time", this.activationTime).apply();
        }
    }

    public void setAchievements(List<AchievementModel> achievements) {
        // Only ArrayList instances are kept; any other list, or null, leaves the previous value
        // unchanged.
        if (achievements instanceof ArrayList) {
            this.achievements = achievements;
        }
    }

    public void saveStateControl(Map map) {
        // Overwrites the whole "state_control" JSON; getStateControl reads it back as a generic
        // map.
        prefs.edit().putString("state_control", new Gson().toJson(map)).apply();
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public int getHistoryScore(String sid) {
        //初始化数据 查询分数是否已存在key sid对应的数据
        String json = prefs.getString("history_score", "");
        int historyScore = 0;

        if (json.length() > 0) {
            Map<String, String> scores = new Gson().fromJson(json, Map.class);

            if (scores.containsKey(sid)) {
                historyScore = Integer.parseInt(scores.get(sid));
            }
        }else{
            Map<String, String> scores = new HashMap<>();
            prefs.edit().putString("history_score", new Gson().toJson(scores)).apply();
        }
        return historyScore;
    }

    public Long getActivationTime() {
        // Loads "act_time" when the field is null or 0, so the result is 0 rather than null when
        // no time was ever saved.
        if(null == this.activationTime || this.activationTime == 0) {
            this.activationTime = prefs.getLong("act_time", 0);
        }
        return this.activationTime;
    }

    /**
     * 持久化话存储sdk版本号
     */
    public void saveServiceCode(int serviceCode) {
        synchronized (this){
            //更新当前版本到SharedPreferences
            prefs.edit().putInt("svc", serviceCode).apply();
        }
    }

    public void saveHistoryScore(int score, String sid) {
        synchronized (this){
            // Keeps only the highest score per sid. With 120 stored, a score of 100 changes
            // nothing, while 150 stores "150".
            int historyScore = getHistoryScore(sid);

            if (score > historyScore) {
                Map<String, String> scores = new Gson().fromJson(prefs.getString("history_score", ""), Map.class);
                scores.put(sid, score+"");
                prefs.edit().putString("history_score", new Gson().toJson(scores)).apply();
            }
        }
    }

    public void setSessionStartTime(long sessionStartTime) {
        // Write-once per instance: ignored while a nonzero start time is already set.
        if(getSessionStartTime() == 0){
            this.sessionStartTime = sessionStartTime;
        }
    }

    public void setConfigGroup(Integer configGroup) {
        this.configGroup = configGroup;
    }

    public void setUserLoginDate(Long currentTime) {
        // Converts the milliseconds value to a yyyy-MM-dd date in the default time zone, and
        // stores it in both preferences and the field.
        String date = DateFormatUtils.format(currentTime,"yyyy-MM-dd");
        this.prefs.edit().putString("user_login_date", date).apply();
        this.userLoginDate = date;

    }

    public void setRedEnvelopeBuffs(List<RedEnvelopeBuff> redEnvelopeBuffs) {
        this.redEnvelopeBuffs = redEnvelopeBuffs;
    }

    public int getBalance() {
        return balance;
    }

    public int getTodayRanking(String sid) {
        //初始化数据 查询分数是否已存在key sid对应的数据
        String json = prefs.getString("today_ranking", "{}");
        Map<String, String> rankings = new Gson().fromJson(json, Map.class);
        String today = rankings.get("today");

        if (today == null || !getTodayDate().equals(today)) {
            //过日期 重置当天数据

            rankings.clear();
            rankings.put("today", getTodayDate());

            prefs.edit().putString("today_ranking", new Gson().toJson(rankings)).apply();
        }

        if(rankings.containsKey(sid)){
            return Integer.parseInt(rankings.get(sid));
        }
        return -1;
    }

    public void saveTodayRanking(int score ,String sid) {
        synchronized (this) {
            // Resets the map first when the date changed, then stores the ranking whatever its
            // value, so the last save of the day wins.
            Map<String, String> rankings = new Gson().fromJson(prefs.getString("today_ranking", "{}"), Map.class);
            String today = rankings.get("today");

            if (today == null || !getTodayDate().equals(today)) {
                //过日期 重置当天数据
                rankings.clear();
                rankings.put("today", getTodayDate());
            }
            rankings.put(sid, score+"");
            prefs.edit().putString("today_ranking", new Gson().toJson(rankings)).apply();
        }
    }

    public void setParentUserId(long parentUserId) {
        // Persists first and then updates the cached field that getParentUserId returns.
        prefs.edit().putLong("parent_user_id", parentUserId).apply();
        this.parentUserId = parentUserId;
    }

    public void setLocalTasks(List<LocalTask> localTasks) {
        this.localTasks = localTasks;
    }

    public int getTodayScore(String sid) {
        // Follows the same daily scheme as getTodayRanking but returns 0 for a missing sid. When
        // no JSON is stored at all, it writes a fresh map containing only today's date.
        String json = prefs.getString("today_score", "");
        String today = getTodayDate();
        Map<String, String> scores;
        int todayScore = 0;

        if (json.length() > 0) {
            scores = new Gson().fromJson(json, Map.class);

            if (scores.get("today").equals(today)) {
                if (scores.containsKey(sid)) {
                    todayScore = Integer.parseInt(scores.get(sid));
                }
            } else {
                scores.clear();
                scores.put("today", today);
                prefs.edit().putString("today_score", new Gson().toJson(scores)).apply();
            }
        } else {
            scores = new HashMap<String, String>();
            scores.put("today", today);
            prefs.edit().putString("today_score", new Gson().toJson(scores)).apply();
        }
        return todayScore;
    }

    public List<RedEnvelopeBuff> getRedEnvelopeBuffs() {
        return redEnvelopeBuffs;
    }

    public void saveTodayScore(int score, String sid) {
        synchronized (this){
            // getTodayScore runs first so that "today_score" exists and is dated today before it
            // is reparsed. The new score is kept only if it beats today's best; for example, 80
            // over 90 changes nothing.
            int todayScore = getTodayScore(sid);
            if (score > todayScore) {
                Map<String, String> scores = new Gson().fromJson(prefs.getString("today_score", ""), Map.class);
                scores.put(sid, score+"");
                prefs.edit().putString("today_score", new Gson().toJson(scores)).apply();
            }
        }
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    /**
     * Does nothing if no mission state is stored. Only the first mission with a matching key is
     * reduced, and the result is always saved under today's date, unlike saveMissionTask.
     */
    public void reduceMissionCount(String missionKey) {
        MissionState missionState =   getMissionTask();
        List<MissionConfig>  missionConfigList = null == missionState ? new ArrayList<MissionConfig>() : missionState.getMissions();
        // reduceCount changes the MissionConfig inside missionState, so serialising missionState
        // below carries the decrement. An empty or null state leaves nothing to reduce.
        for(int i=0;i< missionConfigList.size();i++){
            MissionConfig missionConfig =  missionConfigList.get(i);
            if(missionConfig.getMissionKey().equals(missionKey)){
                missionConfig.reduceCount();
                break;
            }
        };

        String missionTask = prefs.getString("mission_task","{}");
        Gson gson = new Gson();
        Map<String,String> missionMap = gson.fromJson(missionTask,Map.class);
        String today = missionMap.get("today");
        //serialize the state
            if(null != missionState){
                // The stored map is replaced with today's date and the updated state, without the
                // once-per-day check that saveMissionTask applies.
                missionMap.clear();
                missionMap.put("today", getTodayDate());
                missionMap.put("mission_task",gson.toJson(missionState, MissionState.class));
                prefs.edit().putString("mission_task",gson.toJson(missionMap, Map.class)).apply();
        }
    }

    public String getReportUrl() {
        // Built from ApiConfig.baseUrl each call, so a change to that base address applies to
        // later calls.
        return ApiConfig.baseUrl+"/v1/report";
    }

    public void setInstallChannel(String installChannel) {
        // Write-once: stores only when no channel is known. The field may still be empty
        // afterwards, in which case the next getInstallChannel rereads the stored value.
        if(StringUtils.isEmpty(getInstallChannel())){
            this.prefs.edit().putString("install_channel", installChannel).apply();
        }
    }

    public String getInstallChannel() {
        // Returns "" when nothing is stored. While the cached value is empty, each call reads
        // preferences again.
        if(StringUtils.isEmpty(this.installChannel)) {
            this.installChannel = this.prefs.getString("install_channel", "");
        }
        return this.installChannel;
    }

    public void setInstallVersion(String version) {
        // Write-once, like setInstallChannel.
        if(StringUtils.isEmpty(getInstallVersion())){
            this.prefs.edit().putString("install_version", version).apply();
        }
    }

    public long getInstallTime() {
        // Cached after the first nonzero read; 0 means never set.
        if(0 == this.installTime) {
            this.installTime = this.prefs.getLong("install_time", 0);
        }
        return this.installTime;
    }
    public void saveMhtOrderNo(String orderNo) {
        synchronized (this){
            // Stored under "mhtOrderNo" and read back by getMhtOrderNo, which returns "" when
            // absent.
            this.prefs.edit().putString("mhtOrderNo", orderNo).apply();
        }
    }
    public String getInstallVersion() {
        if(StringUtils.isEmpty(this.installVersion)) {
            this.installVersion = this.prefs.getString("install_version", "");
        }
        return this.installVersion;
    }

	public void setParentUserInfo(String parentUserInfo) {
        // Persists first and then caches; getParentUserInfo returns the field while it is not
        // empty.
        this.prefs.edit().putString("parent_user_info", parentUserInfo).apply();
        this.parentUserInfo = parentUserInfo;
    }

    public long getLaunchTimes() {
        // Reads preferences on every call and refreshes the field, so the result reflects
        // recordLaunch immediately.
        launchTimes = this.prefs.getLong("launch_times", 0);
        return launchTimes;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    public int getLevelId() {
        // Defaults to 1 when no level is stored.
        levelId = this.prefs.getInt("level_id", 1);
        return levelId;
    }

    public String getUserLoginDate() {
        // Loaded lazily from "user_login_date"; "" means no login date was recorded.
        if(StringUtils.isEmpty(this.userLoginDate)) {
            this.userLoginDate = this.prefs.getString("user_login_date", "");
        }
        return this.userLoginDate;
    }

    public MissionState getMissionTask() {
        // Parses the outer map, then the nested JSON string into a MissionState. It returns null
        // when no state has been saved.
        String missionTaskJson = prefs.getString("mission_task", "{}");
        Gson gson = new Gson();
        MissionState missionState = null;
        Map<String,String> missionMap = gson.fromJson(missionTaskJson,Map.class);
        if(missionMap.containsKey("mission_task")){
            missionTaskJson =  missionMap.get("mission_task");
            missionState = gson.fromJson(missionTaskJson,MissionState.class);
        }
        return missionState;
    }

    public String getMhtOrderNo() {
        return this.prefs.getString("mhtOrderNo", "");
    }

    public long getParentUserId() {
        // 0 means not cached, so the stored value, default 0, is read again on each call until it
        // is nonzero.
        if(0 == this.parentUserId) {
            this.parentUserId = this.prefs.getLong("parent_user_id", 0);
        }
        return this.parentUserId;
    }

    public String getParentUserInfo() {
        if(StringUtils.isEmpty(this.parentUserInfo)) {
            this.parentUserInfo = this.prefs.getString("parent_user_info", "");
        }
        return this.parentUserInfo;
    }

    public Integer getTurntableId() {
        return turntableId;
    }

    public List<LocalTask> getLocalTasks() {
        // An empty list returned here is new on each call and is not stored.
        return null == localTasks ? new ArrayList<>() : localTasks;
    }

    public RedEnvelopeConfig getRedEnvelopeConfig() {
        return redEnvelopeConfig;
    }

    /**
     * Called by handleConfigResponse after a successful update, on the caller's thread and inside
     * the manager's lock.
     */
    public interface ConfigUpdateListener {
        void onLocalConfigUpdated();
    }

    @Override
    public String toString() {
        return "\n" +
                "LocalConfigManager{ \n\tisDebugMode: " + isDebugMode() + "\n\theartbeatInterval(sec.): " + getHeartbeatInterval() + "\n\theartbeatResponseData: " + this.heartbeatResponse + "\n" +
                '}';
    }

    public Integer getRewardUserId() {
        // A null or 0 id counts as unset and is reloaded from "re_user_id", default 0.
        if(null == this.rewardUserId || this.rewardUserId ==0) {
            this.rewardUserId = this.prefs.getInt("re_user_id", 0);
        }
        return this.rewardUserId;
    }

    public int getRewardAdTimes() {
        // Reads preferences each call; the rewardAdTimes field is only written by
        // incrementRewardAdTimes.
        return prefs.getInt("reward_ad_times",0);
    }

    public long getLastActivityTime() {
        // Falls back to the session start; if that is also 0, the result is 0.
        if(lastActivityTime ==0) {
            lastActivityTime = getSessionStartTime();
        }
        return lastActivityTime;
    }
    public int getServiceCode() {
        // Returns 0 when no version has been saved.
        return prefs.getInt("svc", 0);
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public SigninConfig getSigninConfig() {
        // When no config is set it returns a new default SigninConfig, which is not stored.
        return null == this.signinConfig ? new SigninConfig(): this.signinConfig;
    }
}
