package com.milefen.gaming;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's progress as the SDK sees it (launches, levels, bonus and red-envelope states, ad
 * checks per placement), kept in the "gamesdk.progress" preferences. Per-placement values are
 * stored under "placement.key" and read back through getValue.
 */
public class ProgressStore {

  /**
   * One instance per process, made by the first getInstance.
   */
  private static ProgressStore instance;
  private final SharedPreferences prefs;

  private ProgressStore(Context context) {
    prefs = context.getSharedPreferences("gamesdk.progress", Context.MODE_PRIVATE);
  }

  /**
   * synchronized so two threads cannot each create an instance.
   */
  public static synchronized ProgressStore getInstance(Context context) {
    if (instance == null) {
      // Keeps the application context, so an activity passed in is not held.
      instance = new ProgressStore(context.getApplicationContext());
    }
    return instance;
  }

  private void put(String key, boolean value) {
    // apply writes to disk later, but reads through prefs see the new value at once.
    prefs.edit().putBoolean(key, value).apply();
  }

  /**
   * synchronized so two callers cannot read the same count and both write the same value; 3
   * becomes 4 once per call.
   */
  private synchronized void increment(String key) {
    prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
  }

  /**
   * A null key, or a value never stored, gives defaultValue.
   */
  public Object getValue(String placement, String key, Object defaultValue) {
    // Per-placement keys join with a dot: placement "home", key "shows" reads "home.shows". Values
    // keep their stored type, Integer for counts, Boolean for flags.
    Object value = key == null ? null : prefs.getAll().get(placement + "." + key);
    return value == null ? defaultValue : value;
  }

  public void onActivation() {
    // Overwritten on every call, so it holds the latest activation, not the first.
    prefs.edit().putLong("activation_time", System.currentTimeMillis()).apply();
  }

  public void onLaunch() {
    increment("launches");
  }

  public void recordAttempt(String placement) {
    increment(placement + ".attempts");
  }

  public void recordShow(String placement) {
    increment(placement + ".shows");
  }

  public void saveShowState(boolean shown, String placement) {
    put(placement + ".shown", shown);
  }

  public void onBonusShown() {
    increment("bonus_shows");
    setBonusShowing(true);
  }

  public void onBonusGivenUp() {
    increment("bonus_give_ups");
  }

  public void setBonusGivenUp(boolean givenUp) {
    put("bonus_given_up", givenUp);
  }

  public void setBonusShowing(boolean showing) {
    put("bonus_showing", showing);
  }

  /**
   * Ends the current bonus round: its claim and open flags are cleared.
   */
  public void clearBonusState() {
    prefs.edit().remove("claim_flag").remove("open_flag").apply();
  }

  public void setBonusAllowed(boolean allowed) {
    put("bonus_allowed", allowed);
  }

  public void setCurrentLevel(Integer level) {
    // level must not be null; it is unboxed for putInt.
    prefs.edit().putInt("current_level", level).apply();
  }

  public void onLevelStarted() {
    increment("level_starts");
  }

  public void resetLevelState() {
    prefs.edit().remove("level_ended").remove("level_result_reported").apply();
  }

  public void setLevelEnded(boolean ended) {
    put("level_ended", ended);
  }

  public void setLevelResultReported(boolean reported) {
    put("level_result_reported", reported);
  }

  public void setClaimFlag(boolean flag) {
    put("claim_flag", flag);
  }

  public void setTotalNo(Long totalNo) {
    // totalNo must not be null; it is unboxed for putLong.
    prefs.edit().putLong("total_no", totalNo).apply();
  }

  public void recordOpen(String placement) {
    // The flag stays true while the count keeps rising.
    put(placement + ".opened", true);
    increment(placement + ".opens");
  }

  public void incrementOpenCount() {
    increment("open_count");
  }

  /**
   * Starts the placement's ad checks afresh.
   */
  public void resetPlacement(String placement) {
    // Only the attempt and show counts go; the .shown, .opened and .opens values stay.
    prefs.edit().remove(placement + ".attempts").remove(placement + ".shows").apply();
  }

  public void setHasPending(boolean pending) {
    put("has_pending", pending);
  }

  public void setOpened(boolean opened) {
    put("opened", opened);
  }

  public void setOpenFlag(boolean flag) {
    put("open_flag", flag);
  }
}
