package com.milefen.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSDKTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeReadsTheManifestAndFinishesOnTheFirstHeartbeat() {
        List<Long> serverTimes = new ArrayList<>();
        GameSDK.setTimestampListerner(serverTimes::add);
        server = TestSupport.startSdk();
        TestSupport.waitFor(() -> !serverTimes.isEmpty());

        assertTrue(GameSDK.isInitialized());
        assertEquals("gk_idledecoration", GameSDK.getAppKey());
        assertEquals("official", GameSDK.getChannel());
        assertTrue(Math.abs(serverTimes.get(0) - System.currentTimeMillis()) < 10_000);
    }
}
