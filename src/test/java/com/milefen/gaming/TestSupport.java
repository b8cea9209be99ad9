package com.milefen.gaming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.milefen.gaming.toolbox.Toolbox;

import gameserver.GameServer;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server stand-in and the SDK as the game does, and waits for asynchronous results.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Points the HTTP proxy at a new server stand-in and initializes the SDK with the app's
     * manifest, waiting for onFinished (the first heartbeat).
     */
    public static GameServer startSdk() {
        GameServer server = GameServer.start();
        server.useAsProxy();
        // One-element array, because a lambda cannot assign to a local variable.
        boolean[] finished = {false};
        GameSDK.initialize(app(), () -> finished[0] = true);
        waitFor(() -> finished[0]);
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Deadline of 10 s from now; a condition that never holds fails with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Listeners posted to the main thread run only when it is idled; without this waitFor
            // would time out.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short sleep gives background threads time to progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Logs in through Toolbox and waits for the answer.
     */
    public static void login() {
        boolean[] done = {false};
        Toolbox.getInstance(app()).login(new Toolbox.LoginListener() {
            @Override
            public void onFailure(Exception exception) {
                // A failed login throws from the callback instead of setting done.
                throw new AssertionError(exception);
            }

            @Override
            public void onSuccess(boolean payStatus, int redAmount, com.milefen.gaming.toolbox.RedEnvelopeConfig config) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }
}
