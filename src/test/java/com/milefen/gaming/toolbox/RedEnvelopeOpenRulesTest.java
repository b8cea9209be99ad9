package com.milefen.gaming.toolbox;

import static com.milefen.gaming.toolbox.RedEnvelopeListeners.await;
import static com.milefen.gaming.toolbox.RedEnvelopeListeners.claim;
import static com.milefen.gaming.toolbox.RedEnvelopeListeners.failure;
import static com.milefen.gaming.toolbox.RedEnvelopeListeners.multiple;
import static com.milefen.gaming.toolbox.RedEnvelopeListeners.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milefen.gaming.ApiConfig;
import com.milefen.gaming.TestSupport;
import com.milefen.gaming.remote.LocalConfigManager;

import gameserver.GameServer;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedEnvelopeOpenRulesTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void openRetriesOnlySingleEnvelopesAfterMinus5AndDoublingNeedsSeveralEnvelopes() throws Exception {
        server = TestSupport.startSdk();
        TestSupport.login();
        AtomicReference<Object> result = new AtomicReference<>();
        RedEnvelopeTools bubble = RedEnvelopeTools.create(TestSupport.app(), "bubble");
        RedEnvelopeTools level = RedEnvelopeTools.create(TestSupport.app(), "level_end");

        // Claim amounts follow the value passed: 1 pays 11, 4 pays 14.
        bubble.claimMultipleRedEnvelope(1, false, "bubble", claim(result), null);
        assertEquals("true 11 1 false 9", await(result));
        level.claimMultipleRedEnvelope(4, false, "level", claim(result), null);
        // Both placements share the daily count: 9 left after the first claim, 8 after the second.
        assertEquals("true 14 1 false 8", await(result));
        level.multipleRedEnvelope(multiple(result));
        // A single-envelope claim cannot be doubled.
        assertEquals("No doubling red envelopes found", failure(result));
        bubble.openRedEnvelope(open(result));
        assertEquals("11 11 {}", await(result));
        level.openRedEnvelope(open(result));
        // The balance accumulates: 11 + 14 = 25.
        assertEquals("14 25 {}", await(result));
        level.openRedEnvelope(open(result));
        // A second open of the same envelope fails with -5.
        assertEquals("failure(-5): already opened", failure(result));

        level.claimMultipleRedEnvelope(4, false, "level", claim(result), null);
        assertEquals("true 14 1 true 7", await(result));
        openOnAnotherPhone("level_end");
        level.openRedEnvelope(open(result));
        // After another device opens it, this open fails with -5, yet a single envelope still
        // counts as unopened.
        assertEquals("failure(-5): already opened", failure(result));
        assertTrue(level.hasUnopenedRedEnvelope());
        level.openRedEnvelope(open(result));
        // The retry succeeds: 25 + 14 from the other device + 14 from this one = 53.
        assertEquals("14 53 {}", await(result));

        // A count of 2 pays 14 with 5 left for today.
        level.claimMultipleRedEnvelope(2, 4, false, "level", claim(result), null);
        assertEquals("true 14 2 true 5", await(result));
        openOnAnotherPhone("level_end");
        level.openRedEnvelope(open(result));
        assertEquals("failure(-5): already opened", failure(result));
        // With several envelopes, a -5 clears the unopened state, so no retry is possible.
        assertFalse(level.hasUnopenedRedEnvelope());
    }

    private static void openOnAnotherPhone(String placement) throws Exception {
        // Opens by user id and placement directly, without changing SDK state on this device.
        String body = "{\"uid\":" + LocalConfigManager.getInstance().getRewardUserId() + ",\"placement\":\"" + placement + "\"}";
        Request request = new Request.Builder().url(ApiConfig.baseUrl + "/v1/re/open")
                .post(RequestBody.create(MediaType.get("application/json"), body)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.body().string().contains("\"code\":0"));
        }
    }
}
