package com.milefen.gaming.toolbox.ranking;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.milefen.gaming.TestSupport;
import com.milefen.gaming.toolbox.RedEnvelopeTools;

import gameserver.GameServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingToolsTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scoresRanksListsAndRewardsAsTheGameCallsThem() throws IOException {
        server = TestSupport.startSdk();
        TestSupport.login();
        RankingTools ranking = RankingTools.getInstance(TestSupport.app());
        // With no reward due, canReceiveReward is false and receiving fails with "receive failed".
        assertFalse(ranking.canReceiveReward());
        assertEquals("receive failed", ((Exception) receive(ranking)).getMessage());
        assertEquals("1:100 2:50 3:20", ranking.getRewardInfoList("level_history").stream()
                .map(r -> r.getRank() + ":" + r.getAmount()).collect(Collectors.joining(" ")));

        // Rival scores sent with rankId 101 appear in the level_history list, and those sent with
        // 102 appear in daily_score.
        rivalScore("rival-a", 101, 500);
        assertEquals("ok 2 level_history", submit(ranking, 300, "level_history"));
        rivalScore("rival-b", 101, 400);
        // The lower 200 does not replace the best of 300. The callback still reports rank 2, while
        // the fetch below returns 3 after rival-b's 400.
        assertEquals("ok 2 level_history", submit(ranking, 200, "level_history"));
        assertEquals(300, ranking.getMaxScoreWithKey("level_history"));
        assertArrayEquals(new int[] {3, 300}, (int[]) rankAndScore(ranking, "level_history"));
        // The own rank comes first. Rivals appear under their default nicknames, and the local
        // player is shown as 我.
        assertEquals("3 玩家2:500 玩家3:400 我:300", list(ranking, "level_history"));
        // Returns 3 here, the rank from the fetches just before it.
        assertEquals(3, ranking.getRankingWithKey("level_history"));

        assertEquals("ok 1 daily_score", submit(ranking, 50, "daily_score"));
        rivalScore("rival-a", 102, 60);
        // Submitting 30 after the rival's 60 reports rank 2, and the best daily score stays 50.
        assertEquals("ok 2 daily_score", submit(ranking, 30, "daily_score"));
        assertEquals(50, ranking.getMaxScoreWithKey("daily_score"));
        assertEquals(2, ranking.getRankingWithKey("daily_score"));
        assertArrayEquals(new int[] {2, 50}, (int[]) rankAndScore(ranking, "daily_score"));

        // Every call with an unknown key fails with the same message. The plain getters return -1,
        // 0 and an empty list.
        assertEquals("请传正确的key", submit(ranking, 1, "no_such_list"));
        assertEquals("请传正确的key", ((Exception) rankAndScore(ranking, "no_such_list")).getMessage());
        assertEquals("请传正确的key", list(ranking, "no_such_list"));
        assertEquals(-1, ranking.getRankingWithKey("no_such_list"));
        assertEquals(0, ranking.getMaxScoreWithKey("no_such_list"));
        assertTrue(ranking.getRewardInfoList("no_such_list").isEmpty());

        // Logging in again makes the third-place reward of 20 available, matching the reward table
        // above.
        TestSupport.login();
        assertTrue(ranking.canReceiveReward());
        assertEquals(20, ranking.getRewardAmount());
        assertEquals("level_history 第3名奖励", ranking.getDesc());
        // The reward is paid once: amount 20, balance 20. After that a second receive fails.
        assertArrayEquals(new int[] {20, 20}, (int[]) receive(ranking));
        assertFalse(ranking.canReceiveReward());
        assertEquals("receive failed", ((Exception) receive(ranking)).getMessage());
    }

    private static String submit(RankingTools ranking, int score, String key) {
        AtomicReference<String> result = new AtomicReference<>("");
        ranking.submitScore(score, key, new RankingTools.MarkScoreListener() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onUpdateTheList(int rank, String rankingKey) {
                result.set(result.get() + " " + rank + " " + rankingKey);
            }

            @Override
            public void onFailure(Exception error) {
                result.set(error.getMessage());
            }
        });
        // onSuccess sets "ok" before onUpdateTheList appends the rank, so waiting past a bare "ok"
        // makes sure the rank has arrived. A failure replaces the text with its message.
        TestSupport.waitFor(() -> !result.get().isEmpty() && !result.get().equals("ok"));
        return result.get();
    }

    private static Object rankAndScore(RankingTools ranking, String key) {
        AtomicReference<Object> result = new AtomicReference<>();
        ranking.getRankingAndScoreWithKey(key, new RankingTools.GetRankingListener() {
            @Override
            public void onSuccess(int rank, int score) {
                result.set(new int[] {rank, score});
            }

            @Override
            public void onFailure(Exception error) {
                result.set(error);
            }
        });
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static String list(RankingTools ranking, String key) {
        AtomicReference<String> result = new AtomicReference<>();
        ranking.getRankingList(key, new RankingTools.RankListListener() {
            @Override
            public void onSuccess(int rank, List<RankingUserInfo> list) {
                result.set(rank + " " + list.stream().map(u -> u.getNickname() + ":" + u.getScore())
                        .collect(Collectors.joining(" ")));
            }

            @Override
            public void onFailure(Exception error) {
                result.set(error.getMessage());
            }
        });
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static Object receive(RankingTools ranking) {
        AtomicReference<Object> result = new AtomicReference<>();
        ranking.receiveReward(new RedEnvelopeTools.ReceiveRewardListener() {
            @Override
            public void onSuccess(int amount, int balance) {
                result.set(new int[] {amount, balance});
            }

            @Override
            public void onFailure(Exception e) {
                result.set(e);
            }
        });
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Another player's client: logs in on its own device and submits a score. */
    private void rivalScore(String device, int rankId, int score) throws IOException {
        Map<?, ?> user = post("/v1/user/login", "{\"deviceId\":\"" + device + "\"}");
        long uid = ((Number) user.get("userId")).longValue();
        post("/v2/rank/score?key=k", "{\"uid\":" + uid + ",\"rankId\":" + rankId + ",\"score\":" + score + "}");
    }

    private Map<?, ?> post(String path, String json) throws IOException {
        URL url = new URL("http://127.0.0.1:" + server.port() + path);
        // NO_PROXY sends the rival's requests straight to the server's port and leaves out the
        // SDK's request path.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(UTF_8));
        }
        try (Reader in = new InputStreamReader(connection.getInputStream(), UTF_8)) {
            return (Map<?, ?>) new Gson().fromJson(in, Map.class).get("data");
        }
    }
}
