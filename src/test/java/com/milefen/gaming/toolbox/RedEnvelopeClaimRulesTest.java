package com.milefen.gaming.toolbox;

import static com.milefen.gaming.toolbox.RedEnvelopeListeners.await;
import static com.milefen.gaming.toolbox.RedEnvelopeListeners.claim;
import static com.milefen.gaming.toolbox.RedEnvelopeListeners.failure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milefen.gaming.TestSupport;
import com.milefen.gaming.remote.LocalConfigManager;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedEnvelopeClaimRulesTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void claimsWithinTheSyncIntervalAreReplayedAndTheOpenUiFollowsTheConfig() {
        server = TestSupport.startSdk();
        TestSupport.login();
        List<String> ui = Collections.synchronizedList(new ArrayList<>());
        // Records the UI callbacks from every claim below in call order, checked at the end.
        RedEnvelopeTools.ClaimRedEnvelopeUIListener uiListener = new RedEnvelopeTools.ClaimRedEnvelopeUIListener() {
            @Override
            public void shouldShowOpenRedEnvelopeUI(boolean innerClaimed) {
                ui.add("show");
            }

            @Override
            public void shouldPlayRedEnveloperCollapseAnimation() {
                ui.add("collapse");
            }
        };
        AtomicReference<Object> result = new AtomicReference<>();
        RedEnvelopeTools bubble = RedEnvelopeTools.create(TestSupport.app(), "bubble");

        bubble.claimMultipleRedEnvelope(3, false, "a", claim(result), uiListener);
        // Fields: unopened flag, amount, count, inner-claimed flag, remaining; a claim of 3 pays
        // 13 and leaves 9 for today.
        assertEquals("true 13 1 false 9", await(result));
        useConfig(Map.of("allowRedScene", false));
        RedEnvelopeTools.create(TestSupport.app(), "chest").claimMultipleRedEnvelope(3, true, "a", claim(result), uiListener);
        // A new placement draws on the same daily count, so remaining drops to 8.
        assertEquals("true 13 1 false 8", await(result));
        // A null map leaves every config value at its default.
        useConfig(null);

        // While the server is down, claims within the sync interval return the placement's last
        // result.
        server.setAvailable(false);
        bubble.claimMultipleRedEnvelope(3, false, "a", claim(result), uiListener);
        // Replay is per placement: bubble gets its own 9, not the 8 from "chest".
        assertEquals("true 13 1 false 9", await(result));
        bubble.claimMultipleRedEnvelope(3, true, "a", claim(result), uiListener);
        assertEquals("true 13 1 false 9", await(result));
        useConfig(Map.of("forceFirst", false));
        bubble.claimMultipleRedEnvelope(3, true, "a", claim(result), uiListener);
        assertEquals("true 13 1 false 9", await(result));

        // A syncTime of 0 forces the claim to reach the server, which fails with the 503.
        LocalConfigManager.getInstance().syncTime = 0;
        bubble.claimMultipleRedEnvelope(3, true, "a", claim(result), uiListener);
        assertTrue(failure(result).startsWith("failure(-100): Response not success. code: 503"));
        assertEquals(List.of("show", "collapse", "collapse", "show", "collapse"), ui);
    }

    private static void useConfig(Map<String, Object> values) {
        // Replaces the shared config, so it stays in effect for every following call until
        // replaced again.
        LocalConfigManager.getInstance().setRedEnvelopeConfig(new RedEnvelopeConfig(values));
    }
}
