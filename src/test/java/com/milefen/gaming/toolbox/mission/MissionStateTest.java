package com.milefen.gaming.toolbox.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.milefen.gaming.TestSupport;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.toolbox.MissionState;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MissionStateTest {

    @Test
    public void missionStateIsSavedOncePerDayAndReducedPerKey() {
        LocalConfigManager.init(TestSupport.app());
        LocalConfigManager store = LocalConfigManager.getInstance();
        // Saving null and then reducing with nothing stored must not throw, and must leave no
        // stored state.
        store.saveMissionTask(null);
        store.reduceMissionCount("watch_video");
        assertNull(store.getMissionTask());

        store.saveMissionTask(state(3));
        // Only the first save of a day counts, so the count stays at 3 and is not replaced by 9.
        store.saveMissionTask(state(9));
        assertEquals("watch_video:3 pass_level:1", counts(store));

        store.reduceMissionCount("watch_video");
        store.reduceMissionCount("pass_level");
        store.reduceMissionCount("pass_level");
        // Unknown keys are ignored, and pass_level stays at 0 instead of going below it.
        store.reduceMissionCount("no_such_task");
        assertEquals("watch_video:2 pass_level:0", counts(store));

        backdate();
        // After the stored day goes stale, a reduce still counts down from 2 to 1, and the save
        // that follows is still ignored.
        store.reduceMissionCount("watch_video");
        store.saveMissionTask(state(9));
        assertEquals("watch_video:1 pass_level:0", counts(store));

        backdate();
        // With a stale day and no reduce in between, the save replaces the state and the count
        // goes back to 9.
        store.saveMissionTask(state(9));
        assertEquals("watch_video:9 pass_level:1", counts(store));
    }

    private static MissionState state(int watchCount) {
        return new Gson().fromJson("{\"tasks\":{\"watch_video\":{\"stage\":1,\"ti\":2}},\"missions\":["
                + "{\"missionKey\":\"watch_video\",\"count\":" + watchCount + ",\"multiple\":true},"
                + "{\"missionKey\":\"pass_level\",\"count\":1}]}", MissionState.class);
    }

    private static String counts(LocalConfigManager store) {
        return store.getMissionTask().getMissions().stream().map(m -> m.getMissionKey() + ":" + m.getCount())
                .collect(Collectors.joining(" "));
    }

    @SuppressWarnings("unchecked")
    private static void backdate() {
        // Rewrites the "today" field inside the JSON stored under mission_task. commit() finishes
        // the write before the next read.
        SharedPreferences prefs = TestSupport.app().getSharedPreferences("gamesdk.conf", Context.MODE_PRIVATE);
        Map<String, String> saved = new Gson().fromJson(prefs.getString("mission_task", "{}"), Map.class);
        saved.put("today", "2000-01-01");
        prefs.edit().putString("mission_task", new Gson().toJson(saved)).commit();
    }
}
