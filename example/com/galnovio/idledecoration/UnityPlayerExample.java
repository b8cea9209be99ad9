// Plays the Unity player's part: starts the SDK and makes the calls the game's C# makes, on
// Robolectric's phone with the app's manifest, against the game-server and Play Store stand-ins.
// Run: mvn -B -q test -Dtest=UnityPlayerExample -Dsurefire.failIfNoSpecifiedTests=false
package com.galnovio.idledecoration;

import android.app.Application;

import com.milefen.gaming.GalnovioConfig;
import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.TestSupport;
import com.milefen.gaming.toolbox.RedEnvelopeConfig;
import com.milefen.gaming.toolbox.RedEnvelopeTools;
import com.milefen.gaming.toolbox.Toolbox;

import dalrovel.com.jutool.JUTool;

import gameserver.GameServer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import playstore.InstallReferrerService;
import playstore.PlayStoreHost;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExample {

    @Test
    public void run() {
        // Robolectric's application; its package manager and bindService are what PlayStoreHost
        // fills in further down.
        Application app = RuntimeEnvironment.getApplication();
        GameServer server = GameServer.start();
        server.useAsProxy();
        // Set before initialize, so the config the SDK fetches at start already holds
        // shop.daily_coins.
        server.setConfigParams(Map.of("shop", Map.of("daily_coins", 120)));

        // One holder serves every listener answer; await clears it after each read, so a later
        // call never sees an earlier answer.
        AtomicReference<String> result = new AtomicReference<>();
        // The callback comes later; await blocks until it fills the holder.
        GameSDK.initialize(app, () -> result.set("onFinished"));
        say("initialize: " + await(result) + ", app key " + GameSDK.getAppKey() + ", channel " + GameSDK.getChannel());

        // The second argument is the fallback, 0 when the key is missing.
        say("config shop.daily_coins = " + GalnovioConfig.getInt("shop.daily_coins", 0));

        GalnovioEvents.onLevelStart(1);
        GalnovioEvents.onLevelPassed(1);
        say("level 1 started and passed");

        Toolbox.getInstance(app).login(new Toolbox.LoginListener() {
            @Override
            public void onSuccess(boolean payStatus, int redAmount, RedEnvelopeConfig config) {
                result.set("payStatus " + payStatus + ", redAmount " + redAmount);
            }

            @Override
            public void onFailure(Exception e) {
                result.set("failed: " + e);
            }
        });
        say("login: " + await(result));

        RedEnvelopeTools.create(app, "level_pass").claimRedEnvelope(1, "level_pass", new RedEnvelopeTools.ClaimRedEnvelopeListener() {
            @Override
            public void onSuccess(boolean unopened, int amount, boolean innerClaimed, int todayRemaining) {
                result.set("unopened " + unopened + ", amount " + amount + ", today remaining " + todayRemaining);
            }

            @Override
            public void onFailure(Exception e) {
                result.set("failed: " + e);
            }
        });
        say("red envelope claim: " + await(result));

        // The referrer request below needs the Play Store package at MIN_VERSION or above, so it
        // is installed first.
        PlayStoreHost.install(app, PlayStoreHost.MIN_VERSION, new InstallReferrerService("utm_source=wechat&utm_campaign=launch"));
        JUTool tool = new JUTool();
        tool.SetUnityObject("GameManager");
        tool.getInstallReferrer(app, "OnInstallReferrer");
        // The answer comes back asynchronously as a log under the Unity tag; wait for the first
        // entry.
        TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
        say("install referrer: " + ShadowLog.getLogsForTag("Unity").get(0).msg);

        // Events are posted on a background thread, so wait until yl_re_claim has arrived before
        // listing them.
        TestSupport.waitFor(() -> server.events().stream().anyMatch(e -> "yl_re_claim".equals(e.get("event"))));
        server.events().forEach(e -> say("server got event " + e.get("event") + " " + e.get("params")));
        server.stop();
    }

    /** Waits for a listener's answer and clears it for the next call. */
    private static String await(AtomicReference<String> result) {
        // getAndSet(null) takes the value and clears the holder in one step.
        TestSupport.waitFor(() -> result.get() != null);
        return result.getAndSet(null);
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
