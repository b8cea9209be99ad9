/*
 * Each page and bubble method sends a fixed event name with a new parameter map from
 * buildEventParams, so no map is shared between events. The package-private report methods instead
 * forward a map built by the caller. bonusShown and giveUpBonus delegate unchanged to
 * GalnovioEvents.
 */
package com.milefen.gaming.toolbox;

import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.remote.LocalConfigManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that send red envelope page and bubble events through GalnovioEvents.
 */
public class RedEnvelopeEvents {

    /**
     * Always puts uid, the reward user id from LocalConfigManager; level is added as a string only
     * when the current game level is non-zero, so level 7 gives "7" and level 0 gives no level
     * key.
     */
    private static Map<String, Object> buildEventParams() {
        final Map<String, Object> params = new HashMap<>();
        params.put("uid", LocalConfigManager.getInstance().getRewardUserId());
        int level = GalnovioEvents.getCurrentGameLevel();
        if (level != 0) {
            params.put("level", "" + level);
        }
        return params;
    }

    static void reportClaim(final Map<String, Object> data) {
        // The caller's map is passed as is, without the uid and level fields that buildEventParams
        // adds.
        GalnovioEvents.onEvent("yl_re_claim", data);
    }

    static void reportMultiple(final Map<String, Object> data) {
        GalnovioEvents.onEvent("yl_re_multiple", data);
    }

    public static void bonusShown(String placement) {
        GalnovioEvents.bonusShown(placement);
    }

    static void reportOpen(final Map<String, Object> data) {
        GalnovioEvents.onEvent("yl_re_open", data);
    }

    public static void giveUpBonus(String placement) {
        GalnovioEvents.giveUpBonus(placement);
    }

    public static void onBubbleClicked() {
        GalnovioEvents.onEvent("yl_re_bubble_clicked", buildEventParams());
    }

    public static void onBubbleShown() {
        GalnovioEvents.onEvent("yl_re_bubble_shown", buildEventParams());
    }

    public static void onDoublePageClicked() {
        GalnovioEvents.onEvent("yl_re_double_clicked", buildEventParams());
    }

    public static void onDoublePageShown() {
        GalnovioEvents.onEvent("yl_re_double_shown", buildEventParams());
    }

    public static void onOpenPageClicked() {
        GalnovioEvents.onEvent("yl_re_open_clicked", buildEventParams());
    }

    public static void onOpenPageShown() {
        GalnovioEvents.onEvent("yl_re_open_shown", buildEventParams());
    }

    public static void onPassedPageClicked() {
        GalnovioEvents.onEvent("yl_re_passed_clicked", buildEventParams());
    }

    public static void onPassedPageShown() {
        GalnovioEvents.onEvent("yl_re_passed_shown", buildEventParams());
    }
}
