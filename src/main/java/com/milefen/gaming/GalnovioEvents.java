/*
 * A static facade that reports game, level, bonus and ad events to Umeng through MobclickAgent or
 * UMGameAgent, and mostly also as TrackingEvents to the EventSink. initAnalytics must run first,
 * because every method uses the context and sink it stores. baseParams builds user, level and
 * place entries, and withDefaults adds duration and launch count. The level methods update
 * ProgressStore flags and the static level fields that later events carry. Rewarded impressions
 * bump a stored counter that can trigger a register event; purchases go to Umeng only.
 */
package com.milefen.gaming;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.umeng.commonsdk.utils.UMUtils;
import com.milefen.gaming.ApiConfig.Environment;
import com.milefen.gaming.event.TrackingEvent;
import com.milefen.gaming.remote.EventSink;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.remote.UserIdProvider;
import com.milefen.gaming.toolbox.CommonResponseDataProduct;
import com.milefen.gaming.utils.ConfigHelper;
import com.milefen.gaming.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GalnovioEvents {

  public static final String AD_PLACEMENT_RE_OPEN = "open";
  public static final String AD_PLACEMENT_RE_PASSED = "passed";
  public static final String AD_PLACEMENT_RE_DOUBLE = "double";

  private static Logger logger = new Logger(GalnovioEvents.class.getSimpleName());

  private static Context appContext;
  private static EventSink eventSink;
  /**
   * Set by the onLevelStart overloads; 0 means no level and is left out of params.
   */
  private static int currentLevel;
  /**
   * Highest level started in this process; starting 5 then 3 leaves currentLevel 3 and maxLevel 5.
   */
  private static int maxLevel;
  /**
   * Set only by onLevelStart(String); the int overload leaves it unchanged.
   */
  private static String levelName;

  /**
   * Each entry is added only when set: a user id of 0, level 0 or an empty name or place is
   * omitted. For example, level 5 with place "home" gives {level:"5", place:"home"}, plus uid when
   * nonzero. The level is stored as a string.
   */
  private static Map<String, Object> baseParams(String place) {
    Map<String, Object> params = new HashMap<>();
    int userId = LocalConfigManager.getInstance().getRewardUserId();
    if (userId != 0) params.put("uid", userId);
    if (currentLevel != 0) params.put("level", "" + currentLevel);
    if (StringUtils.isNotEmpty(levelName)) params.put("level_name", levelName);
    if (!TextUtils.isEmpty(place)) params.put("place", place);
    return params;
  }

  /**
   * Copies the input so the caller's map is never modified; null yields only the two default keys.
   * These keys overwrite same-named caller entries.
   */
  private static Map<String, Object> withDefaults(Map params) {
    Map<String, Object> result = params == null ? new HashMap() : new HashMap(params);
    result.put("duration", ConfigHelper.getDuration());
    result.put("launch_times", LocalConfigManager.getInstance().getLaunchTimes());
    return result;
  }

  private static Map<String, Object> buildEventParams(String place) {
    return withDefaults(baseParams(place));
  }

  /**
   * Fires only on the call whose ad count equals "RewardedRegisterComplete" (default 1), sending
   * "__register" to Umeng and a UserRegister event with ad_times to the sink.
   */
  private static void sendRegisterEvent(int adTimes) {
    if (adTimes == GalnovioConfig.getInt("RewardedRegisterComplete", 1)) {
      Map<String, String> registerParams = new HashMap<>();
      registerParams.put("userid", UserIdProvider.getInstance().getUserId(appContext));
      MobclickAgent.onEvent(appContext, "__register", registerParams);
      TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.UserRegister);
      Map<String, Object> params = baseParams(null);
      params.put("ad_times", adTimes);
      trackingEvent.setParams(params);
      eventSink.submit(trackingEvent);
      Logger.trace("registerEvent: " + adTimes);
    }
  }

  /**
   * 初始化分析系统。
   */
  static synchronized void initAnalytics(
      Context context,
      String umengAppKey,
      String umengChannel,
      Environment env,
      EventSink eventSink) {
    // Refuses to run when Umeng already reports being initialized, so Umeng setup stays here.
    if (UMConfigure.getInitStatus()) {
      throw new IllegalAccessError("请不要自己初始化Umeng");
    }

    // Stored before Umeng setup because every event method depends on these two fields.
    GalnovioEvents.appContext = context;
    GalnovioEvents.eventSink = eventSink;

    // Production turns Umeng logging off and encryption on; other environments reverse both and,
    // with the logger enabled, print device identifiers.
    if (env == Environment.Production) {
      UMConfigure.setLogEnabled(false);
      UMConfigure.setEncryptEnabled(true);
    } else {
      UMConfigure.setLogEnabled(true);
      UMConfigure.setEncryptEnabled(false);

      if (logger.isEnabled()) {
        // Log device ids
        logger.debug(String.format("Umeng utdid: %s", UMUtils.getUTDID(context)));
        logger.debug(String.format("Umeng umid: %s", UMConfigure.getUMIDString(context)));
        logger.debug(String.format("Umeng test device info: %s",
            Arrays.deepToString(UMConfigure.getTestDeviceInfo(context))
        ));
        logger.debug(
            String.format(
                "Umeng device id: %s, mac: %s, android id: %s",
                DeviceConfig.getDeviceId(context),
                DeviceConfig.getMac(context),
                DeviceConfig.getAndroidId(context)));
      }
    }

    UMConfigure.setProcessEvent(true);
    UMConfigure.init(context, umengAppKey, umengChannel, UMConfigure.DEVICE_TYPE_PHONE, "");
    UMGameAgent.init(context);
    // 自动采集页面埋点
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    // 自动采集未捕获异常
    MobclickAgent.setCatchUncaughtExceptions(true);
  }

  /**
   * 事件：进入游戏
   */
  public static void enterGame() {
    String name = TrackingEvent.EventType.EnterGame.toString();
    // The same map goes to both Umeng and the sink, so both get identical keys.
    Map<String, Object> params = buildEventParams(null);
    MobclickAgent.onEventObject(appContext, name, params);

    TrackingEvent trackingEvent = new TrackingEvent(appContext,
        TrackingEvent.EventType.EnterGame);
    trackingEvent.setParams(params);
    eventSink.submit(trackingEvent);
    Logger.trace("enterGame");
  }

  /**
   * 事件：进入启动加载
   */
  public static void enterLaunchLoading() {
    String name = TrackingEvent.EventType.EnterLoading.toString();
    Map<String, Object> params = buildEventParams(null);
    MobclickAgent.onEventObject(appContext, name, params);

    TrackingEvent trackingEvent = new TrackingEvent(appContext,
        TrackingEvent.EventType.EnterLoading);
    trackingEvent.setParams(params);
    eventSink.submit(trackingEvent);
    Logger.trace("enterLoading");
  }

  /**
   * 按键：首次点击福袋时按
   */
  public static void onFirstBonusOpen() {
    String name = TrackingEvent.EventType.FirstBonusOpen.toString();
    Map<String, Object> params = buildEventParams(null);
    MobclickAgent.onEventObject(appContext, name, params);

    TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.FirstBonusOpen);
    trackingEvent.setParams(params);
    eventSink.submit(trackingEvent);
    Logger.trace("onFirstRedOpen");
  }

  /**
   * 内部使用事件。
   */
  public static void sendInnerEvent(TrackingEvent.EventType eventType, Map<String, Object> params) {
    // Failures are caught and printed, so reporting errors never reach the caller. Only the
    // caller's params plus defaults are sent, without user or level entries.
    try {
      Map<String, Object> defaultParams = withDefaults(params);
      MobclickAgent.onEventObject(appContext, eventType.toString(), defaultParams);
      TrackingEvent trackingEvent = new TrackingEvent(appContext, eventType, null);
      trackingEvent.setParams(defaultParams);
      eventSink.submit(trackingEvent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /*********************************** 事件：自定义事件 ***********************************/

  public static void onEvent(String eventId) {
    onEvent(eventId, null);
  }

  public static void onEvent(String eventId, Map<String, Object> params) {
    logger.debug(String.format("onEvent: %s %s", eventId, params));
    Map<String, Object> eventParams = withDefaults(params);
    MobclickAgent.onEventObject(appContext, eventId, eventParams);
    // The sink receives the event only inside the window below; Umeng always receives it.
    long elapsed = ConfigHelper.getElapsedTime();
    // 仅在 0 < elapsed <= 360000 时同时上报给eventSink
    if (elapsed <= 360000L && elapsed > 0L) {
      // Built from the raw event id string with a null placement rather than from an EventType.
      TrackingEvent trackingEvent = new TrackingEvent(appContext, eventId, null);
      trackingEvent.setParams(eventParams);
      eventSink.submit(trackingEvent);
    }
    Logger.trace("oneventId: " + eventId + " params: " + eventParams.toString());
  }

  /*********************************** 事件：首次福袋图标出现 ***********************************/

  public static void onFirstBonusSceneShown() {
    String name = TrackingEvent.EventType.FirstBonusShown.toString();
    Map<String, Object> params = buildEventParams(null);
    MobclickAgent.onEventObject(appContext, name, params);

    TrackingEvent trackingEvent = new TrackingEvent(appContext,
        TrackingEvent.EventType.FirstBonusShown);
    trackingEvent.setParams(params);
    eventSink.submit(trackingEvent);
    Logger.trace("onFirstRedShown");
  }

  /*********************************** 事件：福袋图标出现 ***********************************/

  public static void bonusShown(String placement) {
    // Umeng gets the place plus defaults, while the sink gets the placement on the event itself
    // and only baseParams, without defaults.
    ProgressStore.getInstance(appContext).onBonusShown();
    String name = TrackingEvent.EventType.BonusShown.toString();
    MobclickAgent.onEventObject(appContext, name, buildEventParams(placement));
    TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.BonusShown, placement);
    trackingEvent.setParams(baseParams(null));
    eventSink.submit(trackingEvent);
    Logger.trace("bonusShown: " + placement);
  }

  /*********************************** 事件：放弃福袋 ***********************************/

  public static void giveUpBonus(String placement) {
    // Bonus state in ProgressStore is settled before reporting. setBonusAllowed(false) comes last,
    // and the level passed or failed methods set it back to true.
    ProgressStore.getInstance(appContext).onBonusGivenUp();
    ProgressStore.getInstance(appContext).setBonusGivenUp(true);
    ProgressStore.getInstance(appContext).setBonusShowing(false);
    ProgressStore.getInstance(appContext).clearBonusState();
    String name = TrackingEvent.EventType.GiveUpBonus.toString();
    MobclickAgent.onEventObject(appContext, name, buildEventParams(placement));
    TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.GiveUpBonus, placement);
    trackingEvent.setParams(baseParams(null));
    eventSink.submit(trackingEvent);
    ProgressStore.getInstance(appContext).setBonusAllowed(false);
    Logger.trace("giveUpBonus: " + placement);
  }

  /*********************************** 事件：插屏广告出现时报告 ***********************************/

  public static void onInterstitialAdImpression(String placement) {
    // The Umeng name is fixed, while the sink event carries the placement separately.
    MobclickAgent.onEventObject(appContext, "yl_ads_interstitial_imp", buildEventParams(placement));
    TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.AdInterstitialImp);
    trackingEvent.setPlacement(placement);
    trackingEvent.setParams(baseParams(null));
    eventSink.submit(trackingEvent);
    Logger.trace("onInterstitialAdImpression: " + placement);
  }

  /*********************************** 事件：视频广告出现时 ***********************************/

  public static void onRewardedAdImpression(String placement) {
    // Incremented before reading, so the first impression reports ad_times 1.
    LocalConfigManager.getInstance().incrementRewardAdTimes();
    int adTimes = LocalConfigManager.getInstance().getRewardAdTimes();
    MobclickAgent.onEventObject(appContext, "yl_ads_rewarded_imp", buildEventParams(placement));
    TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.AdRewardImp);
    trackingEvent.setPlacement(placement);
    Map<String, Object> params = baseParams(null);
    params.put("ad_times", adTimes);
    trackingEvent.setParams(params);
    eventSink.submit(trackingEvent);
    // Updates the last-activity time that AdShowLimiter compares with its "fr" window.
    LocalConfigManager.getInstance().markActivity();
    Logger.trace("onRewardedAdImpression: " + placement + " adtimes: " + adTimes);
    // Runs last so the register check sees the count reported above.
    sendRegisterEvent(adTimes);
  }

  /*********************************** 事件：完成视频 ***********************************/

  public static void onRewardedAdReward(String placement) {
    String name = TrackingEvent.EventType.AdRewardAchieve.toString();
    MobclickAgent.onEventObject(appContext, name, buildEventParams(placement));
    TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.AdRewardAchieve);
    trackingEvent.setParams(baseParams(null));
    trackingEvent.setPlacement(placement);
    eventSink.submit(trackingEvent);
    // A completed reward also counts as user activity for AdShowLimiter.
    LocalConfigManager.getInstance().markActivity();
    Logger.trace("onRewardedAdReward: " + placement);
  }

  /***********************************  关卡API ***********************************/

  /**
   * 关卡开始
   *
   * @param level 关卡号
   */
  public static void onLevelStart(int level) {
    // ProgressStore is told the level, marked started and reset before the static fields and
    // reports change. The sink params skip withDefaults, and level 0 is omitted.
    ProgressStore.getInstance(appContext).setCurrentLevel(level);
    ProgressStore.getInstance(appContext).onLevelStarted();
    ProgressStore.getInstance(appContext).resetLevelState();
    currentLevel = level;
    maxLevel = Math.max(level, maxLevel);
    UMGameAgent.startLevel(String.valueOf(level));
    TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.LevelStart);
    Map pairs= new HashMap<>();
    if (level!=0) pairs.put("level",""+level);
    trackingEvent.setParams(pairs);
    eventSink.submit(trackingEvent);
    Logger.trace("onLevelStart: " + level);
  }

  /**
   * 关卡开始(自动顺序id)
   *
   * @param level 关卡名称
   */
  public static void onLevelStart(String level) {
    // The id comes from a stored counter, not from the argument. Example: a stored 4 starts level
    // 4 and leaves 5 behind. The String passed and failed methods then read 5 - 1 = 4.
    int levelId= LocalConfigManager.getInstance().getLevelId();
    ProgressStore.getInstance(appContext).setCurrentLevel(levelId);
    ProgressStore.getInstance(appContext).onLevelStarted();
    ProgressStore.getInstance(appContext).resetLevelState();
    levelName = level;
    currentLevel = levelId;
    maxLevel = Math.max(levelId, maxLevel);
    UMGameAgent.startLevel(String.valueOf(levelId));
    TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.LevelStart);
    Map pairs= new HashMap<>();
    if (levelId!=0)pairs.put("level",""+levelId);
    pairs.put("name",level);
    pairs.put("level_name",level);
    trackingEvent.setParams(pairs);
    eventSink.submit(trackingEvent);
    Logger.trace("onLevelStart: " + levelId);
    // Incremented last so this event and ProgressStore use the pre-increment id.
    LocalConfigManager.getInstance().incrementLevelId();
  }

  /**
   * 关卡结束
   *
   * @param level 关卡号
   */
  public static void onLevelPassed(int level) {
    // Marks the level ended and reported and allows bonuses again; currentLevel and maxLevel are
    // unchanged.
    ProgressStore.getInstance(appContext).setLevelEnded(true);
    ProgressStore.getInstance(appContext).setLevelResultReported(true);
    ProgressStore.getInstance(appContext).setBonusAllowed(true);
    UMGameAgent.finishLevel(String.valueOf(level));
    TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.LevelComplete);
    Map pairs= new HashMap<>();
    if (level!=0) pairs.put("level",""+level);
    trackingEvent.setParams(pairs);
    eventSink.submit(trackingEvent);
    Logger.trace("onLevelPassed: " + level);
  }

  /**
   * 关卡结束(自动顺序id)
   *
   * @param level 关卡名称
   */
  public static void onLevelPassed(String level) {
    // Subtracts one because onLevelStart(String) already advanced the stored id.
    int levelId=LocalConfigManager.getInstance().getLevelId()-1;
    ProgressStore.getInstance(appContext).setLevelEnded(true);
    ProgressStore.getInstance(appContext).setLevelResultReported(true);
    ProgressStore.getInstance(appContext).setBonusAllowed(true);
    UMGameAgent.finishLevel(String.valueOf(levelId));
    TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.LevelComplete);
    Map pairs= new HashMap<>();
    if (levelId!=0) pairs.put("level",""+levelId);
    pairs.put("name",level);
    pairs.put("level_name",level);
    trackingEvent.setParams(pairs);
    eventSink.submit(trackingEvent);
    Logger.trace("onLevelPassed: " + levelId);
  }

  /**
   * 关卡失败
   * @param level 关卡号
   */
  public static void onLevelFailed(int level) {
    // Sets the same ProgressStore flags as onLevelPassed; only the Umeng call and event type
    // differ.
    ProgressStore.getInstance(appContext).setLevelEnded(true);
    ProgressStore.getInstance(appContext).setLevelResultReported(true);
    ProgressStore.getInstance(appContext).setBonusAllowed(true);
    UMGameAgent.failLevel(String.valueOf(level));
    TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.LevelFail);
    Map pairs= new HashMap<>();
    if (level!=0) pairs.put("level",""+level);
    trackingEvent.setParams(pairs);
    eventSink.submit(trackingEvent);
    Logger.trace("onLevelFailed: " + level);
  }

  /**
   * 关卡失败(自动顺序id)
   * @param level 关卡名称
   */
  public static void onLevelFailed(String level) {
    // Reads the id one below the stored counter, as onLevelPassed(String) does.
    int levelId=LocalConfigManager.getInstance().getLevelId()-1;
    ProgressStore.getInstance(appContext).setLevelEnded(true);
    ProgressStore.getInstance(appContext).setLevelResultReported(true);
    ProgressStore.getInstance(appContext).setBonusAllowed(true);
    UMGameAgent.failLevel(String.valueOf(levelId));
    TrackingEvent trackingEvent = new TrackingEvent(appContext, TrackingEvent.EventType.LevelFail);
    Map pairs= new HashMap<>();
    if (levelId!=0) pairs.put("level",""+levelId);
    pairs.put("name",level);
    pairs.put("level_name",level);
    trackingEvent.setParams(pairs);
    eventSink.submit(trackingEvent);
    Logger.trace("onLevelFailed: " + levelId);
  }

  /**
   * Returns the level last set by either onLevelStart overload, or 0 before any start.
   */
  public static int getCurrentGameLevel(){
    return currentLevel;
  }

  public static String getCurrentLevelName(){
    return levelName;
  }

  public static int getMaxGameLevel(){
    return maxLevel;
  }

  /*********************************** 事件：应用内购买 ***********************************/

  public static void userBuyEvent(CommonResponseDataProduct goods) {
    // Goes to Umeng only, with no sink event. The order id is the current time in milliseconds,
    // and goods must be non-null because it is dereferenced.
    Map purchaseParams = new HashMap<>();
    purchaseParams.put("userid", LocalConfigManager.getInstance().getRewardUserId());
    purchaseParams.put("orderid", System.currentTimeMillis());
    purchaseParams.put("item", goods.getName());
    purchaseParams.put("amount", goods.getAmount());
    MobclickAgent.onEvent(appContext, "__finish_payment", purchaseParams);
  }
}
