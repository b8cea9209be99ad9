package com.milefen.gaming.event;

import android.content.Context;

import java.util.Map;

/**
 * A game or SDK event for the report server; its name is the EventType's id or a custom name.
 */
public class TrackingEvent extends CachedEvent {

    /**
     * toString() gives the event id, which is also the analytics event name.
     */
    public enum EventType {
        /**
         * These strings are what the server receives as event names; renaming a constant keeps the
         * wire name, editing the string changes it.
         */
        UserRegister("yl_user_register"),
        EnterGame("yl_enter_game"),
        EnterLoading("yl_enter_loading"),
        FirstBonusOpen("yl_first_bonus_open"),
        FirstBonusShown("yl_first_bonus_shown"),
        BonusShown("yl_bonus_shown"),
        GiveUpBonus("yl_give_up_bonus"),
        AdInterstitialImp("yl_ads_interstitial_imp"),
        AdRewardImp("yl_ads_rewarded_imp"),
        AdRewardAchieve("yl_ads_rewarded_achieve"),
        LevelStart("yl_level_start"),
        LevelComplete("yl_level_complete"),
        LevelFail("yl_level_fail"),
        WithDrawalRecord("yl_withdrawal_record"),
        MissionComplete("yl_mission_complete"),
        ReceiveRankingReward("yl_receive_ranking_reward"),
        ShareToWechat("yl_share_to_wechat"),
        WechatLogin("yl_wechat_login");

        private final String id;

        EventType(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    private String placement;
    /**
     * Written into the event body; Gson serialises each value by its runtime type.
     */
    private Map<String, Object> params;

    TrackingEvent() {
    }

    public TrackingEvent(Context context, EventType type) {
        // No placement: the field stays null and Gson leaves it out.
        this(context, type.toString(), null);
    }

    public TrackingEvent(Context context, EventType type, String placement) {
        this(context, type.toString(), placement);
    }

    /**
     * For names without an EventType, e.g. "yl_error" from CrashReporter.
     */
    public TrackingEvent(Context context, String eventName, String placement) {
        super(context, eventName);
        this.placement = placement;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }
}
