/*
 * Static facade over one eagerly created instance that sets up the SDK and exposes flags and ad
 * checks. initialize must run on the main thread. It reads application meta-data, picks the
 * channel, and hands off to doInitialize. doInitialize reads the UMENG and WeChat meta-data, then
 * builds the config store, event queue and sink, analytics, crash reporting and lifecycle
 * tracking, and starts a heartbeat thread. Heartbeat callbacks are posted back to the main thread,
 * where the first one fires the caller's InitializeListener. The initialized flag is set only at
 * the very end and gates GalnovioConfig.
 */
package com.milefen.gaming;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.net.shoot.sharetracesdk.ShareTrace;

import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.milefen.gaming.ApiConfig.Environment;
import com.milefen.gaming.adapter.AdapterManager;
import com.milefen.gaming.model.SdkConfig;
import com.milefen.gaming.remote.CrashReporter;
import com.milefen.gaming.remote.EventQueue;
import com.milefen.gaming.remote.EventSink;
import com.milefen.gaming.remote.HeartbeatTask;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.remote.SessionManager;
import com.milefen.gaming.utils.AppUtils;
import com.milefen.gaming.utils.DeviceUtils;
import com.milefen.gaming.utils.Logger;

import java.util.List;

/**
 * <p>SDK initialization, set/get various listeners, etc</p>
 */
public class GameSDK {

  /**
   * Created at class load, so every static accessor can dereference instance without checking for
   * null.
   */
  private static Logger logger = new Logger(GameSDK.class.getSimpleName());
  private static GameSDK instance = new GameSDK();

  /**
   * Set by initialize before doInitialize runs. doInitialize reads it for the install version, and
   * isdebugApk and canShowInterstitial(String) also use it.
   */
  private static Context appContext;
  private AdShowLimiter interstitialAds = new AdShowLimiter();
  private String appKey;
  private String channel;
  /**
   * Filled by checkMetaData from UMENG_APPKEY and UMENG_CHANNEL. checkMetaData must run before the
   * analytics setup that reads these fields.
   */
  private String umengAppKey;//内部使用
  private String umengChannel;//内部使用
  private String wechatAppId;

  private boolean useCoin;
  private EventQueue eventQueue;
  private EventSink dataTracker;
  private Handler mainHandler;
  private AdapterManager adapterManager = new AdapterManager();
  private Application application;

  private HeartbeatTask heartbeatTask;

  /**
   * Becomes true only after every step of doInitialize has completed. A throw part-way through
   * leaves it false, so a later initialize call runs the whole setup again.
   */
  private static boolean initialized = false;
  private static boolean debugable = false;
  private static boolean loggable = false;


  private static ServerTimestampListerner timestampListener;

  private GameSDK() {
  }

  /**
   * Synchronized together with the initialized check, so a call after a successful setup only logs
   * a warning and returns.
   */
  private synchronized void doInitialize(final Application app, final String key,
      final String channel, final InitializeListener listener) {
    if (initialized) {
      Log.w("GalnovioSDK", String.format("%s already initialized with APP_KEY '%s'", "Galnovio SDK", key));
      return;
    }

    // Fills umengAppKey, umengChannel and wechatAppId. Returning here leaves initialized false and
    // nothing else set up.
    if (!checkMetaData(app)) {
      Log.e("GalnovioSDK", "!!!!!!!!!!!!!!!!!!!!!!");
      Log.e("GalnovioSDK", String.format("%s init failed.", "Galnovio SDK"));
      Log.e("GalnovioSDK", "!!!!!!!!!!!!!!!!!!!!!!");
      return;
    }
    // Created before the heartbeat listener, because that listener posts its callbacks to this
    // handler.
    mainHandler = new Handler(app.getMainLooper());

    Log.i("GalnovioSDK", String.format("%s initialize with APP_KEY '%s' '%s'; SDK version is %s",
        "Galnovio SDK", key, channel, "2.3.9"));

    this.application = app;
    this.appKey = key;
    this.channel = channel;

    // Must come before any LocalConfigManager.getInstance call below.
    LocalConfigManager.init(app.getApplicationContext());
    // Session启动
    LocalConfigManager.getInstance().setSessionStartTime(System.currentTimeMillis());
    LocalConfigManager.getInstance().recordLaunch();

    eventQueue = new EventQueue(application.getApplicationContext());
    // This single sink is shared with analytics, crash reporting, the lifecycle tracker and the
    // heartbeat task.
    dataTracker = new EventSink(eventQueue);
    Log.i("GalnovioSDK", String.format("did: %s, yluid: %s", DeviceUtils.getDeviceId(app), LocalConfigManager.getInstance().getRewardUserId()));

    GalnovioEvents.initAnalytics(app.getApplicationContext(), umengAppKey, umengChannel, Environment.Production, dataTracker);
    Log.d("Test", "DeviceConfigEx.getDeviceIdForGeneral: " + DeviceConfig.getDeviceIdForGeneral(application));

    // The session id is set to the UMENG key. The install version on the next line comes from the
    // static appContext, which initialize has already set.
    LocalConfigManager.getInstance().setSessionId(umengAppKey);
    // 安装版本
    LocalConfigManager.getInstance().setInstallVersion(AppUtils.getVersionName(appContext));
    // 安装渠道
    LocalConfigManager.getInstance().setInstallChannel(channel);

    // Adapters are initialized only on the first config update. The flag is set even when init
    // throws, so a failed adapter init is not retried on later updates.
    LocalConfigManager.setUpdateListener(new LocalConfigManager.ConfigUpdateListener() {
      private boolean mAdaptersInitialized = false;

      @Override public void onLocalConfigUpdated() {
        initAdapterConfigurations();
      }

      private void initAdapterConfigurations() {
        if (!mAdaptersInitialized) {
          logger.log("initialize adapters");
          try {
            adapterManager.init(app.getApplicationContext());
          } catch (Exception ex) {
            Log.e("GalnovioSDK", "fatal! Fail to init adapters");
          }
          mAdaptersInitialized = true;
        } else {
          logger.log("adapter config manager already initialized ");
        }
      }
    });

    CrashReporter.init(app.getApplicationContext(), dataTracker);

    AppLifecycleTracker.init(app.getApplicationContext(), dataTracker);
    application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks(application));

    heartbeatTask = new HeartbeatTask(app.getApplicationContext(), eventQueue, dataTracker);

    heartbeatTask.setListener(new HeartbeatTask.HeartbeatListener() {
      // Posts only when a timestamp listener is registered at that moment. The server time is then
      // delivered on the main thread.
      @Override public void onHeartbeatSuccess(SdkConfig localConfig) {
        if (timestampListener != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              dispatchTimestamp(localConfig);
            }
          });
        }
      }

      @Override public void onFirstHeartbeatSuccess() {
        if (listener != null) {
          // Delivers the caller's completion callback on the main thread after the first
          // successful heartbeat.
          mainHandler.post(listener::onFinished);
        }
      }

      private void dispatchTimestamp(SdkConfig config) {
        timestampListener.onGetServerTimestamp(config.getServerTime());
      }

    });

    // The heartbeat runs on its own thread, so initialization returns without waiting for the
    // server.
    new Thread(heartbeatTask).start();

    initShareTrace(app);
    // WeChat sharing is optional and is set up only when WECHAT_APPID meta-data is non-empty.
    if (!TextUtils.isEmpty(wechatAppId)) {
      GalnovioShare.init(app.getApplicationContext(), wechatAppId);
    }

    initialized = true;
  }

  /**
   * Returns false when the package info cannot be read, when meta-data is absent, or when
   * UMENG_APPKEY or UMENG_CHANNEL is empty. WECHAT_APPID is not required. The fields are assigned
   * before they are checked, so they keep the values read even when validation fails.
   */
  private boolean checkMetaData(Application application) {
    ApplicationInfo appInfo;
    try {
      appInfo = application.getPackageManager()
          .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException ex) {
      Log.e("GalnovioSDK", "fail to check umeng meta-data", ex);
      return false;
    }

    Bundle metaData = appInfo.metaData;
    if (metaData == null) {
      Log.e("GalnovioSDK",
          "<meta-data> not found in <application> in AndroidManifest.xml");
      return false;
    }
    this.umengAppKey = metaData.getString("UMENG_APPKEY");
    this.umengChannel = metaData.getString("UMENG_CHANNEL");
    this.wechatAppId = metaData.getString("WECHAT_APPID");

    if (TextUtils.isEmpty(this.umengAppKey)) {
      Log.e("GalnovioSDK", String.format(
          "<meta-data android:name=\"%s\" ... > not found in <application> or value is empty. "
              + "Please check your AndroidManifest.xml", "UMENG_APPKEY"));
      return false;
    }

    if (TextUtils.isEmpty(this.umengChannel)) {
      Log.e("GalnovioSDK", String.format(
          "<meta-data android:name=\"%s\" ... > not found in <application> or value is empty. "
              + "Please check your AndroidManifest.xml", "UMENG_CHANNEL"));
      return false;
    }

    return true;
  }

  private void initShareTrace(Application application) {
    ShareTrace.init(application);
  }

  private static void startInitialize(final Application app, final String key,
      final String channel, final InitializeListener listener) {
    instance.doInitialize(app, key, channel, listener);
  }

  public static boolean canShowInterstitial() {
    return instance.interstitialAds.canShowInterstitial();
  }

  /**
   * Records an attempt for the placement on every call. Only when the limiter allows the placement
   * is a show recorded; the saved show state follows the result in both cases.
   */
  public static boolean canShowInterstitial(String placement) {
    boolean show = instance.interstitialAds.canShowPlacement(placement);
    ProgressStore.getInstance(appContext).recordAttempt(placement);
    if (show) {
      ProgressStore.getInstance(appContext).recordShow(placement);
      ProgressStore.getInstance(appContext).saveShowState(true, placement);
    } else {
      ProgressStore.getInstance(appContext).saveShowState(false, placement);
    }
    return show;
  }

  public static String getAppKey() {
    return instance.appKey;
  }

  public static String getChannel() {
    return instance != null ? instance.channel : "";
  }

  public static void initialize(final Application app) {
    initialize(app, null);
  }

  /**
   * Rejects calls made off the main thread. Any Throwable is caught and logged rather than
   * propagated. The early returns skip the final "complete init" log, while a caught throw still
   * reaches it.
   */
  public static void initialize(final Application app, final InitializeListener listener) {
    Log.i("GalnovioSDK", "start init");
    try {
      if (Looper.getMainLooper() != Looper.myLooper()) {
        Log.e("GalnovioSDK",
            String.format("%s can only be initialized on the main thread.", "Galnovio SDK"));
        return;
      }

      appContext = app.getApplicationContext();

      ApplicationInfo appInfo = app.getPackageManager()
          .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);

      Bundle metaData = appInfo.metaData;
      if (metaData == null) {
        Log.e("GalnovioSDK",
            "<meta-data> not found in <application> in AndroidManifest.xml");
        return;
      }

      final String galnovioKey = metaData.getString("GALNOVIO_APPKEY");
      final String channel = metaData.getString("GALNOVIO_CHANNEL");
      final String umengChannel = metaData.getString("UMENG_CHANNEL");
      // A missing key reads as false. Both flags are stored even if the validation below later
      // aborts initialization.
      debugable = metaData.getBoolean("GALNOVIO_DEBUGABLE", false);
      loggable = metaData.getBoolean("GALNOVIO_LOGGABLE", false);
      // UMENG_CHANNEL wins over GALNOVIO_CHANNEL when it is non-empty. Example: UMENG_CHANNEL "a" and
      // GALNOVIO_CHANNEL "b" give "a".
      String channelToUse = TextUtils.isEmpty(umengChannel) ? channel : umengChannel;

      if (TextUtils.isEmpty(galnovioKey)) {
        Log.e("GalnovioSDK", String.format(
            "<meta-data android:name=\"%s\" ... > not found in <application> or value is empty. "
                + "Please check your AndroidManifest.xml", "GALNOVIO_APPKEY"));
        return;
      }

      // The error names GALNOVIO_CHANNEL even though the value checked may have come from
      // UMENG_CHANNEL.
      if (TextUtils.isEmpty(channelToUse)) {
        Log.e("GalnovioSDK", String.format(
            "<meta-data android:name=\"%s\" ... > not found in <application> or value is empty. "
                + "Please check your AndroidManifest.xml", "GALNOVIO_CHANNEL"));
        return;
      }

      assert galnovioKey != null;
      assert channelToUse != null;
      startInitialize(app, galnovioKey, channelToUse, listener);
    } catch (Throwable e) {
      Log.e("GalnovioSDK", "Fail to initialize Game SDK", e);
      logger.logError(e);
    }
    Log.i("GalnovioSDK", "complete init");
  }

  public static boolean isDebugable() {
    return debugable;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static boolean isLoggable() {
    return loggable;
  }

  public static boolean isUseCoin() {
    return instance.useCoin;
  }

  /**
   * Tests the FLAG_DEBUGGABLE bit of the app's ApplicationInfo. If appContext is still null
   * because initialize has not run, the NullPointerException is swallowed and the result is false.
   */
  public static boolean isdebugApk() {
    boolean isDebugMode = false;
    try {
      ApplicationInfo info = appContext.getApplicationInfo();
      isDebugMode = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    } catch (Exception e) {
    }
    Log.i("GalnovioSDK", "debug: " + isDebugMode);

    return isDebugMode;
  }

  public static void setTimestampListerner(ServerTimestampListerner listener) {
    timestampListener = listener;
  }

  public static void setUseCoin(boolean useCoin) {
    instance.useCoin = useCoin;
  }

  public interface ServerTimestampListerner {
    void onGetServerTimestamp(long serverTimestamp);
  }

  /**
   * 提供初始化完成的监听，一般是如服务器配置加载完成后
   */
  public interface InitializeListener {
    void onFinished();
  }

  //region Activity Lifecycle Callbacks
  private static class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Records whether the app was still in the foreground at the last pause or stop. Because it
     * starts false, the first resume is treated as a return from the background.
     */
    private boolean mLastStopIsForeground = false;
    private boolean mIsFirstRun = true;
    private Application mApp;

    ActivityLifecycleCallbacks(Application app) {
      this.mApp = app;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      // nothing
    }

    @Override public void onActivityStarted(Activity activity) {
      // nothing
    }

    @Override public void onActivityResumed(Activity activity) {
      // Coming back from the background resets the session id and tracks a foreground event.
      // Example: on the first resume the flag is false, so a foreground event is tracked, and then
      // trackLaunch runs once.
      if (!mLastStopIsForeground) {
        SessionManager.getInstance().resetSessionId(mApp.getApplicationContext());
        AppLifecycleTracker.getInstance().trackForeground();
      }
      if (mIsFirstRun) {
        AppLifecycleTracker.getInstance().trackLaunch();
        mIsFirstRun = false;
      }
    }

    @Override public void onActivityPaused(Activity activity) {
      // update mLastStopIsForeground states
      this.mLastStopIsForeground = isAppOnForeground(activity.getApplicationContext());
    }

    /**
     * Re-checks the foreground state at stop time. When no process of this app is in the
     * foreground, a session is started and a background event is tracked.
     */
    @Override public void onActivityStopped(Activity activity) {
      this.mLastStopIsForeground = isAppOnForeground(activity.getApplicationContext());
      if (!mLastStopIsForeground) {
        SessionManager.getInstance().startSession();
        AppLifecycleTracker.getInstance().trackBackground();
      }
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      // nothing
    }

    @Override public void onActivityDestroyed(Activity activity) {
      // Runs on every activity destroy, not only the last one.
      AppLifecycleTracker.getInstance().flushPending();
    }

    /**
     * Scans the running processes for one with IMPORTANCE_FOREGROUND whose name starts with the
     * value from AppUtils.getProcessName. A null process list or any Throwable yields false; a
     * Throwable is reported to CrashReporter first.
     */
    private boolean isAppOnForeground(Context context) {
      try {
        ActivityManager activityManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assert activityManager != null;

        List<ActivityManager.RunningAppProcessInfo> appProcesses =
            activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
          return false;
        }

        final String packageName = AppUtils.getProcessName(context);
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
          if (appProcess.importance
              == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
              && appProcess.processName.startsWith(packageName)) {
            return true;
          }
        }
        return false;
      } catch (Throwable t) {
        CrashReporter.reportError(t, "isAppOnForeground");
        return false;
      }
    }
  }
  //endregion
}
