package com.milefen.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.milefen.gaming.remote.LocalConfigManager;

import gameserver.GameServer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialPacingTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Keys are passed exactly as the config delivers them.
     */
    private static Map<String, Object> rules(int s, int f, int n, int m, int fr) {
        return Map.of("s", s, "f", f, "n", n, "m", m, "fr", fr);
    }

    private static Object progress(String placement, String key) {
        return ProgressStore.getInstance(TestSupport.app()).getValue(placement, key, null);
    }

    @Test
    public void interstitialsWaitOutTheNoviceWindowThenFollowTheCountAndTimeRules() {
        long activation = System.currentTimeMillis() - 60_000;
        // Written before initialize so that LocalConfigManager loads this activation time.
        TestSupport.app().getSharedPreferences("gamesdk.conf", Context.MODE_PRIVATE).edit()
                .putLong("act_time", activation).commit();
        server = GameServer.start();
        server.useAsProxy();
        // Top-level values apply to the call without a placement; each named map applies to its
        // placement.
        server.setConfigParams(Map.of(
                "f", 0, "n", 2, "m", 100_000, "fr", -1,
                "every", rules(0, 0, 2, 100_000, -1),
                "timed", rules(0, 0, 100, 0, -1),
                "late", rules(0, 100_000, 1, 0, -1),
                "recent", rules(0, 0, 1, 0, 100_000),
                "novice", rules(180, 0, 1, 0, -1)));
        AtomicBoolean finished = new AtomicBoolean();
        GameSDK.initialize(TestSupport.app(), () -> finished.set(true));
        TestSupport.waitFor(finished::get);
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(activation, (long) LocalConfigManager.getInstance().getActivationTime());

        // With activation only 60 s ago, every placement is refused, including "novice".
        assertFalse(GameSDK.canShowInterstitial());
        assertFalse(GameSDK.canShowInterstitial());
        assertFalse(GameSDK.canShowInterstitial("novice"));
        assertFalse(GameSDK.canShowInterstitial("every"));

        // An activation 181 s ago ends the novice window that refused everything above.
        LocalConfigManager.getInstance().setActivationTime(System.currentTimeMillis() - 181_000);
        assertFalse(GameSDK.canShowInterstitial());
        // The refused attempt during the novice window still counts: attempt 2 of "every" is
        // shown.
        assertTrue(GameSDK.canShowInterstitial("every"));
        assertTrue(GameSDK.canShowInterstitial());
        assertFalse(GameSDK.canShowInterstitial("every"));
        assertFalse(GameSDK.canShowInterstitial());
        assertTrue(GameSDK.canShowInterstitial("novice"));

        assertTrue(GameSDK.canShowInterstitial("timed"));
        assertTrue(GameSDK.canShowInterstitial("timed"));
        assertFalse(GameSDK.canShowInterstitial("late"));
        assertFalse(GameSDK.canShowInterstitial("recent"));

        // Attempts 1 (refused), 2 (shown) and 3 (refused) give attempts 3 and shows 1.
        assertEquals(3, progress("every", "attempts"));
        assertEquals(1, progress("every", "shows"));
        // "shown" reflects the last check only: false after the refused third try of "every", true
        // for "timed".
        assertEquals(false, progress("every", "shown"));
        assertEquals(true, progress("timed", "shown"));
        // A placement that is never shown has no shows value stored at all.
        assertEquals(null, progress("late", "shows"));
    }
}
