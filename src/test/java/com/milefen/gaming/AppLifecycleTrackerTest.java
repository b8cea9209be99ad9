package com.milefen.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.milefen.gaming.remote.LocalConfigManager;

import gameserver.GameServer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTrackerTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private List<Map<String, Object>> received(String event) {
        return server.events().stream().filter(e -> event.equals(e.get("event")))
                .collect(Collectors.toList());
    }

    /**
     * Sets what ActivityManager reports for this process, so the SDK sees the app as foreground or
     * cached.
     */
    private static void setAppInForeground(boolean foreground) {
        String name = TestSupport.app().getPackageName();
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, new String[] {name});
        info.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager manager = (ActivityManager) TestSupport.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(List.of(info));
    }

    @Test
    public void lifecycleStepsSendLaunchActivationForegroundBackgroundAndDestroyFlushes() {
        server = TestSupport.startSdk();
        // Opened directly so the test can read and change the SDK's event cache.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                TestSupport.app().getDatabasePath("gamesdk.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        setAppInForeground(true);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        TestSupport.waitFor(() -> received("Activation").size() == 1);
        assertEquals(1, received("Launch").size());
        assertTrue(System.currentTimeMillis() - LocalConfigManager.getInstance().getActivationTime() < 60_000);
        // Kept to compare with the sessions of later events.
        Object firstSession = received("Launch").get(0).get("sessionId");

        activity.pause().stop().restart().resume();

        setAppInForeground(false);
        // While the server is down, the events of this stop and resume stay in event_cache with a
        // nonzero last_time.
        server.setAvailable(false);
        activity.pause().stop();
        activity.restart().resume();
        TestSupport.waitFor(() -> DatabaseUtils.queryNumEntries(db, "event_cache", "last_time > 0") == 2);
        server.setAvailable(true);
        // Nothing reached the server while it was unavailable.
        assertTrue(received("Background").isEmpty());

        setAppInForeground(true);
        // Resetting last_time lets the cached events be sent again; the wait below expects the
        // cache to empty.
        db.execSQL("UPDATE event_cache SET last_time = 0");
        activity.pause().stop().destroy();
        TestSupport.waitFor(() -> received("Foreground").size() == 2 && received("Background").size() == 1
                && DatabaseUtils.queryNumEntries(db, "event_cache") == 0);
        db.close();

        assertEquals(1, received("Launch").size());
        assertEquals(1, received("Activation").size());
        // The Background event still carries the first session, while the second Foreground starts
        // a new one.
        assertEquals(firstSession, received("Background").get(0).get("sessionId"));
        Object newSession = received("Foreground").get(1).get("sessionId");
        assertNotEquals(firstSession, newSession);
        // The new session id contains a dash, as a UUID string does.
        assertTrue(newSession.toString().contains("-"));
    }
}
