/*
 * Decides whether an interstitial ad may be shown now. Every request is held back for a set time
 * after first activation. After that, a request needs enough seconds since the last approved show,
 * plus either enough checks or a longer wait. canShowInterstitial keeps one timer and one counter
 * for requests without a placement, while canShowPlacement keeps both per placement name in two
 * maps and hands null to the former. Thresholds come from GalnovioConfig keys and timestamps from
 * LocalConfigManager. Every call counts as a check, so results depend on how often callers ask.
 */
package com.milefen.gaming;

import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.utils.Logger;

import java.util.HashMap;
import java.util.Map;

class AdShowLimiter {

  private static Logger logger = new Logger(AdShowLimiter.class.getSimpleName());

  // 上一次插屏展示时间
  private long lastInterstitialShowTime = 0;
  // 自上次展示以来的检查次数
  // 每次检查时inc 1
  private int checkCount = 0;
  // 按placement分别记录
  private Map<String, Long> lastShowTimes = new HashMap<>();
  /**
   * Per-placement check counts, written back on every call and reset to 0 on approval;
   * lastShowTimes is written only on approval.
   */
  private Map<String, Integer> checkCounts = new HashMap<>();

  /**
   * True once more than the configured seconds have passed since the stored activation time. The
   * key is "<placement>.s", or "s" for null, with a default of 180; for example, activation 100 s
   * ago gives false.
   */
  private boolean isPastNoviceProtection(String placement) {
    // 首次激活后一段时间内（默认180秒）不允许播放广告
    String protectionKey = placement != null ? (placement + ".s") : "s";
    int protectionSeconds = GalnovioConfig.getInt(protectionKey, 180);
    long activationDuration =
        System.currentTimeMillis() - LocalConfigManager.getInstance().getActivationTime();
    boolean passed = activationDuration > protectionSeconds * 1000; // s
    logger.debug(String.format("isPassedNoviceProtectionPeriod: %s", passed));
    Logger.trace("isPassedNoviceProtectionPeriod: " + passed);
    return passed;
  }

  /**
   * 判断当前参数下是否允许播放插屏视频
   *
   * @return 是否许播放视频
   */
  boolean canShowInterstitial() {
    // Runs first, so a blocked call neither seeds the timer nor increments checkCount.
    if (!isPastNoviceProtection(null)) {
      return false;
    }

    long currentTime = System.currentTimeMillis();
    // 上一次插屏展示时间
    if (lastInterstitialShowTime == 0) {
      // With no show recorded yet, intervals are measured from the session start time.
      lastInterstitialShowTime = LocalConfigManager.getInstance().getSessionStartTime();
    }

    // Integer division truncates to whole seconds: 69,999 ms gives 69, which fails the default "f"
    // of 70.
    long timeInterval = (currentTime - lastInterstitialShowTime) / 1000; // s
    // Incremented before the decision so this call counts toward "n".
    ++checkCount;
    logger.debug(String.format("f: %s s., n: %s", timeInterval, checkCount));
    Logger.trace("f: " + timeInterval + " s., n: " + checkCount);

    // 距离上次发生用户行为时间计算
    boolean canShow = false;
    long lastActivityTime = LocalConfigManager.getInstance().getLastActivityTime();
    long offset = (currentTime - lastActivityTime) / 1000; // s
    // If the last user activity lies within "fr" seconds (default 0), the timing rule is skipped
    // and the result is simply whether the current time is earlier than the stored activity time.
    if (offset <= GalnovioConfig.getInt("fr", 0)) {
      canShow =
          currentTime < lastActivityTime;
    } else {
      // With defaults f=70, n=2, m=140: a first check at 80 s gives false (count 1, under 140 s),
      // and a second at 90 s gives true (count 2). A first check at 150 s passes through "m".
      canShow =
          timeInterval >= GalnovioConfig.getInt("f", 70)
              && (checkCount >= GalnovioConfig.getInt("n", 2)
              || timeInterval >= GalnovioConfig.getInt("m", 140));
    }

    Logger.trace("canshow: " + canShow);
    if (canShow) {
      // Approval restarts both the interval and the count, so the next approval needs another "f"
      // seconds.
      lastInterstitialShowTime = currentTime;
      checkCount = 0;
    }

    return canShow;
  }

  /**
   * 同样的，按placement分别控制广告播放
   *
   * @param placement 广告位
   */
  boolean canShowPlacement(String placement) {
    if (placement == null) {
      return canShowInterstitial();
    }

    if (!isPastNoviceProtection(placement)) {
      return false;
    }

    long currentTime = System.currentTimeMillis();

    // 上一次插屏展示时间
    Long lastShowTime = lastShowTimes.get(placement);
    if (lastShowTime == null) {
      lastShowTime = LocalConfigManager.getInstance().getSessionStartTime();
    }

    Integer currCheckCount = checkCounts.get(placement);
    if (currCheckCount == null) {
      currCheckCount = 0;
    }

    long timeInterval = (currentTime - lastShowTime) / 1000; // s
    currCheckCount++;
    logger.debug(String.format("f: %s s., n: %s", timeInterval, currCheckCount));
    Logger.trace(placement + "params f: " + timeInterval + " s., n: " + currCheckCount);

    // 距离上次发生用户行为时间计算
    boolean canShow = false;
    long lastActivityTime = LocalConfigManager.getInstance().getLastActivityTime();
    long offset = (currentTime - lastActivityTime) / 1000; // s
    // Same rule as canShowInterstitial, with every key prefixed, as in "<placement>.fr".
    if (offset <= GalnovioConfig.getInt(placement + ".fr", 0)) {
      canShow =
          currentTime < lastActivityTime;
    } else {
      canShow =
          timeInterval >= GalnovioConfig.getInt(placement + ".f", 70)
              && (currCheckCount >= GalnovioConfig.getInt(placement + ".n", 2)
              || timeInterval >= GalnovioConfig.getInt(placement + ".m", 140));
    }

    Logger.trace(placement + " canshow: " + canShow);

    if (canShow) {
      lastShowTime = currentTime;
      currCheckCount = 0;
      lastShowTimes.put(placement, lastShowTime);
    }
    // Stored even on denial so checks accumulate toward "n"; the interval keeps growing from the
    // last approval or session start.
    checkCounts.put(placement, currCheckCount);

    return canShow;
  }
}
