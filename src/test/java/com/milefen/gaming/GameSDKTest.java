package com.milefen.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameSDKTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("GalnovioSDK").stream()
                .anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void initializeChecksTheManifestAndFinishesOnTheFirstHeartbeat() {
        server = GameServer.start();
        server.useAsProxy();
        // Edits the installed package's meta-data in place, so each initialize call below reads a
        // different manifest.
        Bundle metaData = shadowOf(TestSupport.app().getPackageManager())
                .getInternalMutablePackageInfo(TestSupport.app().getPackageName()).applicationInfo.metaData;
        AtomicInteger finished = new AtomicInteger();

        metaData.remove("GALNOVIO_APPKEY");
        GameSDK.initialize(TestSupport.app(), finished::incrementAndGet);
        // A missing key returns without initializing; onFinished is not called.
        assertFalse(GameSDK.isInitialized());
        assertTrue(logged("\"GALNOVIO_APPKEY\" ... > not found"));

        metaData.putString("GALNOVIO_APPKEY", "gk_idledecoration");
        metaData.remove("UMENG_APPKEY");
        GameSDK.initialize(TestSupport.app(), finished::incrementAndGet);
        assertFalse(GameSDK.isInitialized());
        assertTrue(logged("\"UMENG_APPKEY\" ... > not found"));
        // A missing Umeng key also logs "init failed", unlike the missing Galnovio key above.
        assertTrue(logged("init failed"));

        metaData.putString("UMENG_APPKEY", "um_idledecoration");
        metaData.putString("GALNOVIO_CHANNEL", "galnovio_store");
        // With both channel keys set, getChannel returns the Umeng one.
        metaData.putString("UMENG_CHANNEL", "umeng_store");
        List<Long> serverTimes = new ArrayList<>();
        // Registered before initialize so the first heartbeat's server time is captured.
        GameSDK.setTimestampListerner(serverTimes::add);
        GameSDK.initialize(TestSupport.app(), finished::incrementAndGet);
        TestSupport.waitFor(() -> finished.get() == 1 && !serverTimes.isEmpty());

        assertTrue(GameSDK.isInitialized());
        assertEquals("gk_idledecoration", GameSDK.getAppKey());
        assertEquals("umeng_store", GameSDK.getChannel());
        // The reported server time must be within 10 s of the local clock.
        assertTrue(Math.abs(serverTimes.get(0) - System.currentTimeMillis()) < 10_000);

        GameSDK.initialize(TestSupport.app(), finished::incrementAndGet);
        assertTrue(logged("already initialized"));
        // Runs anything posted to the main thread, so a second onFinished would be counted before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished.get());
    }
}
