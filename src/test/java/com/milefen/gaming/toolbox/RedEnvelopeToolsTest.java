package com.milefen.gaming.toolbox;

import static com.milefen.gaming.toolbox.RedEnvelopeListeners.apply;
import static com.milefen.gaming.toolbox.RedEnvelopeListeners.await;
import static com.milefen.gaming.toolbox.RedEnvelopeListeners.claim;
import static com.milefen.gaming.toolbox.RedEnvelopeListeners.failure;
import static com.milefen.gaming.toolbox.RedEnvelopeListeners.multiple;
import static com.milefen.gaming.toolbox.RedEnvelopeListeners.open;
import static com.milefen.gaming.toolbox.RedEnvelopeListeners.reward;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milefen.gaming.TestSupport;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.toolbox.ranking.RankingTools;

import gameserver.GameServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RedEnvelopeToolsTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void claimOpenDoubleRewardAndWithdrawAgainstTheServer() throws Exception {
        server = TestSupport.startSdk();
        // An empty placement yields null and logs the message checked below.
        assertNull(RedEnvelopeTools.create(TestSupport.app(), ""));
        assertTrue(ShadowLog.getLogsForTag("GalnovioSDK").stream()
                .anyMatch(log -> log.msg.equals("please use correct placement key")));
        RedEnvelopeTools tools = RedEnvelopeTools.create(TestSupport.app(), "level_end");
        AtomicReference<Object> result = new AtomicReference<>();
        tools.openRedEnvelope(open(result));
        // Before login, opening fails synchronously, so the holder is read without waiting.
        assertEquals("not enabled", ((Exception) result.getAndSet(null)).getMessage());

        TestSupport.login();
        tools.claimRedEnvelope(5, "level", new RedEnvelopeTools.ClaimRedEnvelopeListener() {
            @Override
            public void onSuccess(boolean hasUnopened, int openAmount, boolean innerClaimed, int todayRemaining) {
                result.set(hasUnopened + " " + openAmount + " " + innerClaimed + " " + todayRemaining);
            }

            @Override
            public void onFailure(Exception e) {
                result.set(e);
            }
        });
        // A claim of 5 pays 15 and leaves 9 for today.
        assertEquals("true 15 false 9", await(result));
        tools.openRedEnvelope(open(result));
        assertEquals("15 15 {}", await(result));
        tools.openRedEnvelope(open(result));
        // The envelope is already open, so the second open fails.
        assertTrue(await(result) instanceof Exception);

        tools.claimMultipleRedEnvelope(2, 5, false, "double", claim(result), null);
        // A claim with count 2 pays 15 and leaves 8.
        assertEquals("true 15 2 true 8", await(result));
        tools.multipleRedEnvelope(multiple(result));
        // Doubling pays 15 × 2 = 30, so the balance is 15 + 30 = 45.
        assertEquals("30 45 {}", await(result));

        RankingTools ranking = RankingTools.getInstance(TestSupport.app());
        ranking.submitScore(500, "level_history", new RankingTools.MarkScoreListener() {
            @Override
            public void onSuccess() {
                result.set("submitted");
            }

            @Override
            public void onUpdateTheList(int rank, String rankingKey) {
            }

            @Override
            public void onFailure(Exception error) {
                result.set(error);
            }
        });
        assertEquals("submitted", await(result));
        TestSupport.login();
        ranking.receiveReward(reward(result));
        // The ranking reward adds 100: 45 + 100 = 145.
        assertEquals("100 145", await(result));
        tools.receiveReward(12345L, reward(result));
        // An id with no reward fails with -6.
        assertEquals("failure(-6): no reward", failure(result));

        tools.getWithdrawalInfo(new RedEnvelopeTools.WithdrawalInfoListener() {
            @Override
            public void onSuccess(Integer balance, Integer minAmount, List<WithdrawalInfo> rules) {
                result.set(balance + " " + minAmount + " "
                        + rules.stream().map(rule -> "" + rule.getAmount()).collect(Collectors.joining(",")));
            }

            @Override
            public void onFailure(Exception e) {
                result.set(e);
            }
        });
        // Balance 145, minimum 100, and three withdrawal tiers in ascending order.
        assertEquals("145 100 100,500,1000", await(result));
        tools.applyForWithdrawal(50, "alipay:a", apply(result));
        // Requests under the minimum fail with -7 before any status is given.
        assertEquals("failure(-7): below minimum", failure(result));
        tools.applyForWithdrawal(100, "alipay:a", apply(result));
        // An accepted withdrawal reports status "0", which also appears on its record below.
        assertEquals("0", await(result));

        tools.getAllWithdrawalRecords(1, 20, new RedEnvelopeTools.GetAllWithdrawalRecordsListener() {
            @Override
            public void onSuccess(List<RedEnvelopeWithdrawalRecord> list) {
                result.set(list.stream().map(r -> r.getAmount() + " " + r.getAccount() + " " + r.getStatus())
                        .collect(Collectors.toList()));
            }

            @Override
            public void onFailure(Exception e) {
                result.set(e);
            }
        });
        assertEquals(List.of("100 alipay:a 0"), await(result));
        tools.getCoinRecord(LocalConfigManager.getInstance().getRewardUserId(), 1, 10, new RedEnvelopeTools.CoinRecordListener() {
            @Override
            public void onSuccess(List<CoinRecord> list) {
                result.set(list.stream().map(r -> r.getDesc() + " " + r.getAmount() + " " + r.getBalance())
                        .collect(Collectors.toList()));
            }

            @Override
            public void onFailure(Exception e) {
                result.set(e);
            }
        });
        // Newest first; each record's balance is the balance after it: 15, 45, 145, then 145 - 100
        // = 45.
        assertEquals(List.of("withdrawal -100 45", "reward 100 145", "double 30 45", "open 15 15"), await(result));
    }
}
