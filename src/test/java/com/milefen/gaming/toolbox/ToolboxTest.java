package com.milefen.gaming.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.google.gson.Gson;
import com.milefen.gaming.ApiConfig;
import com.milefen.gaming.TestSupport;
import com.milefen.gaming.remote.LocalConfigManager;

import gameserver.GameServer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {
    /**
     * A null in an AtomicReference means no answer yet, so a null inviter is stored as this marker
     * and await can still see that the callback ran.
     */
    private static final Object NONE = new Object();
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginGameDataAndInstallTraceInviteReachTheParent() throws Exception {
        server = TestSupport.startSdk();
        // Logs in on another device first, so its user becomes the inviter that the clipboard
        // points to later.
        int parentId = loginOtherDevice("parent-device");
        Toolbox toolbox = Toolbox.getInstance(TestSupport.app());

        assertEquals("true 0 true", login(toolbox));
        int userId = LocalConfigManager.getInstance().getRewardUserId();
        // The SDK login is the next login after loginOtherDevice, so its id is expected to be one
        // above parentId.
        assertEquals(parentId + 1, userId);
        assertEquals("玩家" + userId + " 0 ", toolbox.getNickName() + " " + toolbox.getSex() + " " + toolbox.getHeadUrl());
        assertFalse(toolbox.isWxLogined());
        assertEquals(NONE, invitor(toolbox));

        AtomicReference<Object> result = new AtomicReference<>();
        toolbox.storageGameData(Map.of("level", 7, "skin", "red"), new Toolbox.StorageGameDataListener() {
            @Override
            public void onSorageGameDataFailure(Exception exception) {
                result.set(exception);
            }

            @Override
            public void onStorageGameDataSuccess() {
                result.set("stored");
            }
        });
        assertEquals("stored", await(result));
        toolbox.getGameData(new Toolbox.GetGameDataListener() {
            @Override
            public void onObtainGameData(Map gameData) {
                result.set(gameData);
            }

            @Override
            public void onObtainGameDataFailure(Exception exception) {
                result.set(exception);
            }
        });
        // The stored 7 comes back as 7.0, a double, after the JSON round trip.
        assertEquals(Map.of("level", 7.0, "skin", "red"), await(result));

        ClipboardManager clipboard = (ClipboardManager) TestSupport.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard text carries the parent's id, so the next login can read it and bind the
        // inviter.
        clipboard.setPrimaryClip(ClipData.newPlainText("install", "userId=" + parentId + "&channel=wechat"));
        assertEquals("true 0 true", login(toolbox));
        // Logging in again keeps the same reward user id rather than creating a new user.
        assertEquals(userId, (int) LocalConfigManager.getInstance().getRewardUserId());
        // The inviter is bound after login returns, so the test polls for it instead of asserting
        // at once.
        TestSupport.waitFor(() -> LocalConfigManager.getInstance().getParentUserId() == parentId);
        UserInfo parent = (UserInfo) invitor(toolbox);
        assertEquals(parentId, parent.getUserId());
        assertEquals("玩家" + parentId, parent.getNickName());
    }

    private static String login(Toolbox toolbox) {
        AtomicReference<Object> result = new AtomicReference<>();
        toolbox.login(new Toolbox.LoginListener() {
            @Override
            public void onFailure(Exception exception) {
                result.set(exception);
            }

            @Override
            public void onSuccess(boolean payStatus, int redAmount, RedEnvelopeConfig config) {
                result.set(payStatus + " " + redAmount + " " + config.isRe());
            }
        });
        return String.valueOf(await(result));
    }

    private static Object invitor(Toolbox toolbox) {
        AtomicReference<Object> result = new AtomicReference<>();
        toolbox.getInvitorUserInfo(new Toolbox.LookatParentListener() {
            @Override
            public void onLookatFailure(Exception exception) {
                result.set(exception);
            }

            @Override
            public void onLookatUserInfoSuccess(UserInfo userInfo) {
                result.set(userInfo == null ? NONE : userInfo);
            }
        });
        return await(result);
    }

    private static Object await(AtomicReference<Object> result) {
        TestSupport.waitFor(() -> result.get() != null);
        // Clears the slot, so the same reference can wait for the next callback.
        return result.getAndSet(null);
    }

    /** A login from another phone, sent to the server stand-in through the proxy. */
    private static int loginOtherDevice(String deviceId) throws Exception {
        // Uses ApiConfig.baseUrl with a fresh OkHttpClient, so the request reaches the same server
        // the SDK uses.
        Request request = new Request.Builder().url(ApiConfig.baseUrl + "/v1/user/login")
                .post(RequestBody.create(MediaType.get("application/json"), "{\"deviceId\":\"" + deviceId + "\"}"))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            Map<?, ?> data = (Map<?, ?>) new Gson().fromJson(response.body().string(), Map.class).get("data");
            return ((Number) data.get("userId")).intValue();
        }
    }
}
