package com.milefen.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.milefen.gaming.toolbox.RedEnvelopeEvents;

import gameserver.GameServer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Uses the SDK's real local database, so rows delivered or still queued are visible to the test.
 */
@RunWith(RobolectricTestRunner.class)
public class GalnovioEventsTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Keeps only server-recorded events with this name, in arrival order; the index in params
     * counts matching events only.
     */
    private List<Map<String, Object>> received(String event) {
        return server.events().stream().filter(e -> event.equals(e.get("event")))
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> params(String event, int index) {
        // Throws IndexOutOfBoundsException if fewer than index + 1 such events have arrived.
        return (Map<String, Object>) received(event).get(index).get("params");
    }

    /**
     * A null where counts every cached row.
     */
    private static long queued(SQLiteDatabase db, String where) {
        return DatabaseUtils.queryNumEntries(db, "event_cache", where);
    }

    @Test
    public void eventsReachTheServerAndFailedOnesStayQueuedUntilRetried() {
        server = TestSupport.startSdk();
        GalnovioEvents.enterGame();
        GalnovioEvents.onLevelStart("forest");
        GalnovioEvents.onLevelPassed("forest");
        GalnovioEvents.bonusShown("home");
        GalnovioEvents.onRewardedAdImpression("shop");
        GalnovioEvents.onRewardedAdImpression("shop");
        RedEnvelopeEvents.onBubbleShown();
        GalnovioEvents.onEvent("custom_event", Map.of("k", "v"));
        // Waits only for the last event sent; the checks below expect all earlier ones to have
        // arrived by then.
        TestSupport.waitFor(() -> !received("custom_event").isEmpty());

        assertTrue(params("yl_enter_game", 0).keySet().containsAll(List.of("duration", "launch_times")));
        assertEquals(Map.of("level", "1", "name", "forest", "level_name", "forest"), params("yl_level_start", 0));
        assertEquals(Map.of("level", "1", "name", "forest", "level_name", "forest"), params("yl_level_complete", 0));
        assertEquals("home", received("yl_bonus_shown").get(0).get("placement"));
        assertEquals("shop", received("yl_ads_rewarded_imp").get(1).get("placement"));
        // Counts repeat across calls: the second impression reports ad_times 2.0, compared as a
        // Double.
        assertEquals(2.0, params("yl_ads_rewarded_imp", 1).get("ad_times"));
        // Sent exactly once despite two impressions, carrying the count from the first one.
        assertEquals(1, received("yl_user_register").size());
        assertEquals(1.0, params("yl_user_register", 0).get("ad_times"));
        assertEquals("1", params("yl_re_bubble_shown", 0).get("level"));
        assertEquals("v", params("custom_event", 0).get("k"));
        assertTrue(ShadowLog.getLogsForTag("Umeng").stream().anyMatch(l -> l.msg.startsWith("event yl_enter_game")));
        assertTrue(ShadowLog.getLogsForTag("Umeng").stream()
                .anyMatch(l -> l.msg.startsWith("init ") && l.msg.endsWith(" processEvent=true")));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                TestSupport.app().getDatabasePath("gamesdk.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Delivered events leave the cache; starting from zero rows keeps the counts below exact.
        TestSupport.waitFor(() -> queued(db, null) == 0);

        server.setAvailable(false);
        GalnovioEvents.onLevelFailed(3);
        GalnovioEvents.onLevelStart(4);
        // Both failed sends stay queued with last_time set, one row each for level 3 and level 4.
        TestSupport.waitFor(() -> queued(db, "last_time > 0") == 2);
        server.setAvailable(true);
        GalnovioEvents.onFirstBonusOpen();
        TestSupport.waitFor(() -> !received("yl_first_bonus_open").isEmpty());
        // A new send while the server is back does not retry rows whose last_time is above 0.
        assertTrue(received("yl_level_fail").isEmpty());

        // Clearing last_time makes the queued rows eligible again, so the next event flushes them.
        db.execSQL("UPDATE event_cache SET last_time = 0");
        GalnovioEvents.enterGame();
        TestSupport.waitFor(() -> received("yl_enter_game").size() == 2 && queued(db, null) == 0);
        // The retried event keeps its original params, with the int level sent as the string "3".
        assertEquals(Map.of("level", "3"), params("yl_level_fail", 0));
        assertEquals(Map.of("level", "4"), params("yl_level_start", 1));
        db.close();
    }
}
