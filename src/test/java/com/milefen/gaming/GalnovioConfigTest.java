package com.milefen.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.milefen.gaming.remote.LocalConfigManager;

import gameserver.GameServer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalnovioConfigTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void readsTheServedParamsByDottedPathAndType() {
        server = GameServer.start();
        // Sends the SDK's requests to the test server.
        server.useAsProxy();
        server.setConfigParams(Map.of(
                "level", 7,
                "ratio", 3.9,
                "mode", "hard",
                "ads", Map.of("interstitial", Map.of(
                        "enabled", true,
                        "name", "splash",
                        "cap", Map.of("daily", 12)))));
        // Reading config before initialization throws.
        assertThrows(RuntimeException.class, () -> GalnovioConfig.getInt("level", 0));
        LocalConfigManager.init(TestSupport.app());
        assertNull(LocalConfigManager.getAdNetwork(1));

        AtomicBoolean finished = new AtomicBoolean();
        GameSDK.initialize(TestSupport.app(), () -> finished.set(true));
        TestSupport.waitFor(finished::get);

        assertEquals(7, GalnovioConfig.getInt("level", 0));
        // A double read as int is truncated: 3.9 gives 3.
        assertEquals(3, GalnovioConfig.getInt("ratio", 0));
        assertEquals(3.9, GalnovioConfig.getDouble("ratio", 0), 0);
        assertEquals("hard", GalnovioConfig.getString("mode", null));
        assertTrue(GalnovioConfig.getBoolean("ads.interstitial.enabled", false));
        assertEquals("splash", GalnovioConfig.getString("ads.interstitial.name", null));
        assertEquals(12, GalnovioConfig.getInt("ads.interstitial.cap.daily", 0));
        // Nested maps hold JSON numbers as doubles, so 12 reads back as 12.0.
        assertEquals(12.0, GalnovioConfig.getMap("ads.interstitial.cap", null).get("daily"));

        // A value of the wrong type gives the default instead of throwing.
        assertEquals(-1, GalnovioConfig.getInt("mode", -1));
        assertEquals("none", GalnovioConfig.getString("level", "none"));
        // A string is not a boolean, so the default true is returned.
        assertTrue(GalnovioConfig.getBoolean("ads.interstitial.name", true));
        assertEquals(-1, GalnovioConfig.getInt("ads.banner.cap.daily", -1));
        // Going into a number, or past a missing key, also gives the default.
        assertEquals(-1, GalnovioConfig.getInt("level.cap", -1));
        assertEquals(-1, GalnovioConfig.getInt("ads.interstitial.cap.weekly", -1));
        Map<String, Object> fallback = Map.of();
        // The fallback is returned as the same instance.
        assertSame(fallback, GalnovioConfig.getMap("ads.banner", fallback));
        assertSame(fallback, GalnovioConfig.getMap("mode", fallback));
        assertNull(GalnovioConfig.getMap("event.ads", null));

        Map<String, Object> all = GalnovioConfig.getAll();
        assertEquals(Set.of("level", "ratio", "mode", "ads"), all.keySet());
        // getAll hands out a copy: changing it leaves the served value at 7.
        all.put("level", 99.0);
        assertEquals(7, GalnovioConfig.getInt("level", 0));
    }
}
