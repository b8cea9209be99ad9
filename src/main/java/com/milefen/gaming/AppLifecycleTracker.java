/*
 * Reports app launch, first activation, background and foreground as LifecycleEvents to an
 * EventSink, and records launch and activation in ProgressStore. init must run before any track
 * method, because they read the static context and sink it sets. trackLaunch submits the launch
 * event first, then records activation if no activation time is stored, then records the launch in
 * ProgressStore.
 */
package com.milefen.gaming;

import android.content.Context;

import com.milefen.gaming.event.LifecycleEvent;
import com.milefen.gaming.remote.EventSink;
import com.milefen.gaming.remote.LocalConfigManager;

public class AppLifecycleTracker {

  private static Context context;
  private static EventSink eventSink;

  private static AppLifecycleTracker instance;

  private AppLifecycleTracker() {

  }

  static void init(Context appContext, EventSink sink) {
    context = appContext;
    eventSink = sink;
  }

  /**
   * Lazily created under the class lock; the instance holds no state of its own, since the data
   * lives in the statics set by init.
   */
  public static AppLifecycleTracker getInstance() {
    synchronized (AppLifecycleTracker.class) {
      if (instance == null) {
        instance = new AppLifecycleTracker();
      }
    }

    return instance;
  }

  private void trackActivation() {
    // Storing the time first makes later trackLaunch calls skip activation, and gives
    // AdShowLimiter's novice protection its starting point.
    LocalConfigManager.getInstance().setActivationTime(System.currentTimeMillis());
    LifecycleEvent event = new LifecycleEvent(context, LifecycleEvent.LifecycleType.Activation);
    eventSink.submit(event);
    ProgressStore.getInstance(context).onActivation();
  }

  void trackLaunch() {
    LifecycleEvent event = new LifecycleEvent(context, LifecycleEvent.LifecycleType.Launch);
    eventSink.submit(event);
    // Either null or 0 means never activated, so activation is tracked once, before the launch is
    // recorded in the store. trackActivation stores the activation time.
    if (LocalConfigManager.getInstance().getActivationTime() == null
            || LocalConfigManager.getInstance().getActivationTime() == 0) {
      this.trackActivation();
    }
    ProgressStore.getInstance(context).onLaunch();
  }

  void trackBackground() {
    LifecycleEvent event = new LifecycleEvent(context, LifecycleEvent.LifecycleType.Background);
    eventSink.submit(event);

  }

  void trackForeground() {
    LifecycleEvent event = new LifecycleEvent(context, LifecycleEvent.LifecycleType.Foreground);
    eventSink.submit(event);

  }

  void flushPending() {
    // Hands flushing to the sink given to init.
    eventSink.flush();
  }
}
