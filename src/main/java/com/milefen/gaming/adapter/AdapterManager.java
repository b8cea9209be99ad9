package com.milefen.gaming.adapter;

import android.content.Context;
import android.util.Log;

import com.milefen.gaming.ads.AdNetworkConfig;
import com.milefen.gaming.remote.LocalConfigManager;

/**
 * Starts an adapter for each ad network of the server config. The ad services themselves are not
 * part of this build, so starting one only says so in the log.
 */
public class AdapterManager {

    public void init(Context context) {
        // Reads the networks held now; networks that arrive with a later heartbeat are not started
        // by this call.
        for (AdNetworkConfig network : LocalConfigManager.getAdNetworks()) {
            Log.i("GalnovioSDK", "ad adapter started: " + network);
        }
    }
}
