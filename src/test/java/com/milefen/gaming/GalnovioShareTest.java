package com.milefen.gaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.milefen.gaming.toolbox.Toolbox;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalnovioShareTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sharesFailWithoutWechatAuthResponsesLogInAndThePreloadedImageIsFound() throws Exception {
        server = TestSupport.startSdk();
        TestSupport.login();

        List<String> shares = new ArrayList<>();
        GalnovioShare.GalnovioShareListener shareListener = new GalnovioShare.GalnovioShareListener() {
            @Override
            public void onShareFailure(Exception exc) {
                shares.add(exc.getMessage());
            }

            @Override
            public void onShareSuccess() {
                shares.add("success");
            }

            @Override
            public void onStart() {
                shares.add("start");
            }
        };
        // Both share calls fail before returning and never call onStart, so the list holds exactly
        // two failure messages.
        GalnovioShare.shareToFriend(shareListener);
        GalnovioShare.shareToMoments(shareListener);
        assertEquals(List.of("分享失败, 请检查是否安装微信", "分享失败, 请检查是否安装微信"), shares);

        AtomicReference<String> login = new AtomicReference<>();
        GalnovioShare.requestLoginWechat(new GalnovioShare.GalnovioWXLoginListener() {
            @Override
            public void onLoginFailure(Exception exc) {
                login.set("failure: " + exc.getMessage());
            }

            @Override
            public void onLoginSuccess(String nickName, int sex, String headUrl) {
                login.set(nickName + "|" + sex + "|" + headUrl);
            }
        });
        // The login request fails synchronously too, so no wait is needed.
        assertEquals("failure: 登录失败, 请检查是否安装微信", login.getAndSet(null));

        SendAuth.Resp granted = new SendAuth.Resp();
        granted.errCode = BaseResp.ErrCode.ERR_OK;
        granted.code = "abc";
        // An ERR_OK response still continues the login with its code, even though the request
        // above failed.
        GalnovioShare.onResp(granted);
        // Unlike the denial below, success needs a server round trip and arrives asynchronously.
        TestSupport.waitFor(() -> login.get() != null);
        // The nickname and head URL both contain the code "abc"; sex is 1.
        assertEquals("微信用户abc|1|http://203.0.113.10:8070/v1/head/abc.png", login.getAndSet(null));
        Toolbox toolbox = Toolbox.getInstance(TestSupport.app());
        // A successful WeChat login also stores the nickname in Toolbox.
        assertEquals("微信用户abc", toolbox.getNickName());

        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        denied.errStr = "auth denied";
        GalnovioShare.onResp(denied);
        // A denied response reports errStr as the failure message without waiting.
        assertEquals("failure: auth denied", login.get());

        // No image path exists until the share image has been preloaded.
        assertNull(GalnovioShare.getImgPath());
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        toolbox.preLoadShareImg(new Toolbox.LoadShareImgListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                loaded.set(bitmap);
            }

            @Override
            public void onFailure(Exception exception) {
                throw new AssertionError(exception);
            }
        });
        TestSupport.waitFor(() -> loaded.get() != null);
        // The preload saves the image under files/share/to_share.png; getImgBytes returns that
        // file's bytes.
        File saved = new File(TestSupport.app().getFilesDir(), "share/to_share.png");
        assertEquals(saved.getPath(), GalnovioShare.getImgPath());
        assertArrayEquals(Files.readAllBytes(saved.toPath()), GalnovioShare.getImgBytes());
        Bitmap bitmap = GalnovioShare.getImgBitMap();
        assertEquals(64, bitmap.getWidth());
        assertEquals(64, bitmap.getHeight());
    }
}
