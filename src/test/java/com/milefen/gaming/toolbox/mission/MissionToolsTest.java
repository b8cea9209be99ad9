package com.milefen.gaming.toolbox.mission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milefen.gaming.TestSupport;
import com.milefen.gaming.remote.LocalConfigManager;

import gameserver.GameServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MissionToolsTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void missionsCompleteDoubleAndCountDownAsTheGameCallsThem() {
        server = TestSupport.startSdk();
        TestSupport.login();
        MissionTools missions = MissionTools.getInstance(TestSupport.app());
        // A "*" marks missions that can be doubled with multiple().
        assertEquals("daily_login:1 watch_video:3* pass_level:5", summary(missions.getMissionList()));

        AtomicReference<Object> early = new AtomicReference<>();
        missions.multiple(multipleListener(early));
        // The result is checked without waiting, so this failure must be delivered before
        // multiple() returns.
        assertTrue(early.get() instanceof MissionException);

        // The second number follows the balance in this run: 20, 40, 70, 80, then 100.
        assertArrayEquals(new int[] {20, 20}, (int[]) complete(missions, "watch_video"));
        assertEquals(20, LocalConfigManager.getInstance().getBalance());
        assertEquals("please use correct taskKey", ((Exception) complete(missions, "no_such_task")).getMessage());
        // Doubling adds the same 20 again. A second call for the same completion fails.
        assertArrayEquals(new int[] {20, 40}, (int[]) multiple(missions));
        assertEquals(40, LocalConfigManager.getInstance().getBalance());
        assertTrue(multiple(missions) instanceof Exception);

        assertArrayEquals(new int[] {30, 70}, (int[]) complete(missions, "pass_level"));
        AtomicReference<Object> afterPlain = new AtomicReference<>();
        // pass_level is not a multiple mission, so doubling right after it fails, again before the
        // call returns.
        missions.multiple(multipleListener(afterPlain));
        assertTrue(afterPlain.get() instanceof MissionException);

        assertArrayEquals(new int[] {10, 80}, (int[]) complete(missions, "daily_login"));
        // daily_login starts with a count of 1, so the second completion that day is refused.
        assertEquals("今日任务次数已用完", ((Exception) complete(missions, "daily_login")).getMessage());
        assertEquals("daily_login:0 watch_video:2* pass_level:4", summary(missions.getMissionList()));

        AtomicReference<Object> done = new AtomicReference<>();
        missions.getCompletedMissions(new MissionTools.GetCompletedMissionsListener() {
            @Override
            public void onSuccess(List<MissionCompletedModel> task) {
                done.set(task.stream().map(m -> m.getMissionKey() + "=" + m.getValue()).collect(Collectors.joining(" ")));
            }

            @Override
            public void onFailure(Exception exception) {
                done.set(exception);
            }
        });
        TestSupport.waitFor(() -> done.get() != null);
        assertEquals("watch_video=20 pass_level=30 daily_login=10", done.get());

        // Moves the login date back one day. The next completion must stamp today again, while the
        // mission counts carry on and are not reset.
        LocalConfigManager.getInstance().setUserLoginDate(System.currentTimeMillis() - 86_400_000L);
        assertArrayEquals(new int[] {20, 100}, (int[]) complete(missions, "watch_video"));
        assertEquals(LocalConfigManager.getInstance().getTodayDate(), LocalConfigManager.getInstance().getUserLoginDate());
        assertEquals("daily_login:0 watch_video:1* pass_level:4", summary(missions.getMissionList()));
    }

    private static String summary(List<MissionConfig> list) {
        return list.stream().map(m -> m.getMissionKey() + ":" + m.getCount() + (m.isMultiple() ? "*" : ""))
                .collect(Collectors.joining(" "));
    }

    private static Object complete(MissionTools missions, String key) {
        AtomicReference<Object> result = new AtomicReference<>();
        missions.completeMission(key, new MissionTools.DailyListener() {
            @Override
            public void onDailySuccess(int value, int times) {
                result.set(new int[] {value, times});
            }

            @Override
            public void onFailure(Exception exception) {
                result.set(exception);
            }
        });
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static Object multiple(MissionTools missions) {
        AtomicReference<Object> result = new AtomicReference<>();
        missions.multiple(multipleListener(result));
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static MissionTools.MissionMultipleListener multipleListener(AtomicReference<Object> result) {
        return new MissionTools.MissionMultipleListener() {
            @Override
            public void onMultipleSuccess(int value, int balance) {
                result.set(new int[] {value, balance});
            }

            @Override
            public void onFailure(Exception exception) {
                result.set(exception);
            }
        };
    }
}
