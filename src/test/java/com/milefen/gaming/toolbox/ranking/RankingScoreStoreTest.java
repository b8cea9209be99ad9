package com.milefen.gaming.toolbox.ranking;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.milefen.gaming.TestSupport;
import com.milefen.gaming.remote.LocalConfigManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingScoreStoreTest {

    @Test
    public void historyKeepsTheBestScoreWhileDailyScoresAndRanksStartOverEachDay() {
        LocalConfigManager.init(TestSupport.app());
        LocalConfigManager store = LocalConfigManager.getInstance();
        // A list with no saved score reads as 0.
        assertEquals(0, store.getHistoryScore("level_history"));
        store.saveHistoryScore(100, "level_history");
        // The history score keeps the highest value, so 90 does not replace 100.
        store.saveHistoryScore(90, "level_history");
        assertEquals(100, store.getHistoryScore("level_history"));
        store.saveHistoryScore(120, "level_history");
        assertEquals(120, store.getHistoryScore("level_history"));

        assertEquals(0, store.getTodayScore("daily_score"));
        store.saveTodayScore(50, "daily_score");
        // The daily score also keeps the day's highest value.
        store.saveTodayScore(40, "daily_score");
        assertEquals(50, store.getTodayScore("daily_score"));
        backdate("today_score");
        // Once the stored day is stale, the daily score reads 0 and the next save starts fresh.
        // The history score is untouched.
        assertEquals(0, store.getTodayScore("daily_score"));
        store.saveTodayScore(10, "daily_score");
        assertEquals(10, store.getTodayScore("daily_score"));
        assertEquals(120, store.getHistoryScore("level_history"));

        // Ranks read -1 when none is saved. A saved rank replaces the old one even when it is
        // worse, so 3 is followed by 5.
        assertEquals(-1, store.getHistoryRanking("level_history"));
        store.saveHistoryRanking(3, "level_history");
        store.saveHistoryRanking(5, "level_history");
        assertEquals(5, store.getHistoryRanking("level_history"));
        assertEquals(-1, store.getTodayRanking("daily_score"));
        store.saveTodayRanking(2, "daily_score");
        assertEquals(2, store.getTodayRanking("daily_score"));
        // A stale day clears only the daily rank. The history rank stays at 5.
        backdate("today_ranking");
        assertEquals(-1, store.getTodayRanking("daily_score"));
        assertEquals(5, store.getHistoryRanking("level_history"));
    }

    @SuppressWarnings("unchecked")
    private static void backdate(String key) {
        SharedPreferences prefs = TestSupport.app().getSharedPreferences("gamesdk.conf", Context.MODE_PRIVATE);
        // Each of today_score and today_ranking holds JSON with a "today" field. Only that field
        // is changed.
        Map<String, String> saved = new Gson().fromJson(prefs.getString(key, "{}"), Map.class);
        saved.put("today", "2000-01-01");
        prefs.edit().putString(key, new Gson().toJson(saved)).commit();
    }
}
