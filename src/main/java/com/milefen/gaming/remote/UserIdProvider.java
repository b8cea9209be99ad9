package com.milefen.gaming.remote;

import android.content.Context;

import com.milefen.gaming.utils.DeviceUtils;

/**
 * The id events name the player by: the reward user id once logged in, the device id before.
 */
public class UserIdProvider {
    private static final UserIdProvider INSTANCE = new UserIdProvider();

    public static UserIdProvider getInstance() {
        return INSTANCE;
    }

    public String getUserId(Context context) {
        Integer userId = LocalConfigManager.getInstance().getRewardUserId();
        // 0 counts as not logged in, like null: uid 0 falls back to the device id.
        return userId != null && userId != 0 ? userId.toString() : DeviceUtils.getDeviceId(context);
    }
}
