package com.milefen.gaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.milefen.gaming.event.TrackingEvent;
import com.milefen.gaming.toolbox.RedEnvelopeException;
import com.milefen.gaming.toolbox.Toolbox;
import com.milefen.gaming.toolbox.ToolboxRequester;
import com.milefen.gaming.utils.AppInfoUtils;
import com.milefen.gaming.utils.FileUtils;

import java.util.HashMap;
import java.util.Map;

public class GalnovioShare {
    private static Context appContext;
    public static final String FIELD_NAME_SHARE_PATH_NAME = "share";
    public static final String FIELD_NAME_SHARE_PNG_NAME = "to_share.png";
    private static boolean sharePending;
    private static GalnovioShareListener shareListener;
    private static GalnovioWXLoginListener loginListener;
    private static IWXAPI wxApi;

    public interface GalnovioShareListener {
        void onShareFailure(Exception exception);

        void onShareSuccess();

        void onStart();
    }

    public interface GalnovioWXLoginListener {
        void onLoginFailure(Exception exception);

        void onLoginSuccess(String nickName, int sex, String headUrl);
    }

    private static Bitmap decodeBitmap(byte[] imageBytes) {
        // Null or zero-length input returns null without calling the decoder. Bytes that do not
        // decode also give null.
        return (imageBytes == null || imageBytes.length == 0) ? null : BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * This must run before any share, login or image-path call. Every one of them dereferences
     * wxApi or appContext, which start as null.
     */
    static void init(Context context, String appId) {
        appContext = context;
        wxApi = WXAPIFactory.createWXAPI(context, appId, true);
        wxApi.registerApp(appId);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("GalnovioShare", "onReceive: ");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    // WXSceneSession shares to a chat, WXSceneTimeline to Moments; falls back to text when no image
    // is available.
    private static void sendShare(Bitmap shareBitmap, int wxScene) {
        if (wxApi.isWXAppInstalled()) {
            Map<String, Object> eventAttrs = new HashMap<>();
            // Any scene other than WXSceneSession is recorded as "comments".
            eventAttrs.put("wxScene", wxScene == SendMessageToWX.Req.WXSceneSession ? "friend" : "comments");
            GalnovioEvents.sendInnerEvent(TrackingEvent.EventType.ShareToWechat, eventAttrs);
            // This is set before sendReq so that onResp knows to report the coming response as a
            // share result. It is cleared on each failure path and by the first response handled
            // in onResp.
            sharePending = true;
            if (shareListener != null) {
                shareListener.onStart();
            }
            if (shareBitmap == null) {
                // With no bitmap passed in, this falls back to the image saved under
                // files/share/to_share.png. If that file is missing or empty, decodeBitmap yields
                // null and the text branch runs.
                shareBitmap = decodeBitmap(FileUtils.readFile(appContext, FIELD_NAME_SHARE_PATH_NAME, FIELD_NAME_SHARE_PNG_NAME));
            }
            WXMediaMessage shareMessage = new WXMediaMessage();
            if (shareBitmap != null) {
                shareMessage.mediaObject = new WXImageObject(shareBitmap);
            } else {
                String wechatShareText = AppInfoUtils.getAppName(appContext);
                if (wechatShareText == null) {
                    wechatShareText = "";
                }
                wechatShareText = wechatShareText + "奖励多多，快来下载跟我一起玩吧！点击链接下载，获得额外奖励哦！"+ ToolboxRequester.getImgUrl();
                WXTextObject textObj = new WXTextObject();
                textObj.text = wechatShareText;
                shareMessage.mediaObject = textObj;
                shareMessage.description = wechatShareText;
                // This runs only when no image could be used, so the share image is fetched for
                // later shares. The current share still goes out as text.
                Toolbox.getInstance(appContext).preLoadShareImg(null);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction id, so two shares within
            // the same millisecond get the same id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = shareMessage;
            req.scene = wxScene;
            // When sendReq returns false, sharePending is cleared only if a listener is set.
            // Otherwise the flag stays true until the next non-login response.
            if (!wxApi.sendReq(req)) {
                if (shareListener != null) {
                    sharePending = false;
                    shareListener.onShareFailure(new RedEnvelopeException("分享失败,"));
                }
            }
        } else if (shareListener != null) {
            sharePending = false;
            shareListener.onShareFailure(new RedEnvelopeException("分享失败, 请检查是否安装微信"));
        }
    }

    public static void onReq(BaseReq req) {
    }

    public static IWXAPI getApi(){
        return wxApi;
    }

    /**
     * A SendAuth.Resp is always treated as a login result, even while a share is pending. Any
     * other response is treated as a share result only when sharePending is set, and a null
     * response counts as success.
     */
    public static void onResp(BaseResp resp) {
        String authCode;
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                authCode = ((SendAuth.Resp) resp).code;
                Toolbox.getInstance(appContext).wxLogin(authCode, new Toolbox.WXLoginListener() {
                    @Override
                    public void onWxLoginFailure(Exception e) {
                        loginListener.onLoginFailure(e);
                    }

                    @Override
                    public void onWxLoginSuccess(String nickName, int sex, String headUrl) {
                        if (loginListener != null) {
                            loginListener.onLoginSuccess(nickName, sex, headUrl);
                        }
                    }
                });
                return;
            } else if (loginListener != null) {
                loginListener.onLoginFailure(new RedEnvelopeException(resp.errStr));
                return;
            } else {
                return;
            }
        } else if (sharePending) {
            sharePending = false;
            if (resp == null || resp.errCode == BaseResp.ErrCode.ERR_OK) {
                if (shareListener != null) {
                    shareListener.onShareSuccess();
                    return;
                }
                return;
            } else if (shareListener != null) {
                shareListener.onShareFailure(new RedEnvelopeException(resp.errStr));
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    public static void requestLoginWechat(GalnovioWXLoginListener wxLoginListener) {
        GalnovioEvents.sendInnerEvent(TrackingEvent.EventType.WechatLogin, null);
        // The listener is stored before the install check, so a later SendAuth response reaches
        // this listener even when the request itself fails.
        loginListener = wxLoginListener;
        try {
            if (wxApi.isWXAppInstalled()) {
                SendAuth.Req wxReq = new SendAuth.Req();
                wxReq.scope = "snsapi_userinfo";
                wxReq.state = "galnovio";
                if (!wxApi.sendReq(wxReq)) {
                    wxLoginListener.onLoginFailure(new RedEnvelopeException("登录失败"));
                    return;
                }
                return;
            }
            // When WeChat is not installed, the listener gets the failure at once.
            Log.i("GalnovioShare", "requestLoginWechat: WeChat not installed");
            wxLoginListener.onLoginFailure(new RedEnvelopeException("登录失败, 请检查是否安装微信"));
        } catch (Exception e) {
            wxLoginListener.onLoginFailure(e);
        }
    }

    public static void shareToFriend(Bitmap shareBitmap, GalnovioShareListener itemShareListener) {
        // Shares keep a single static listener, so starting a new share replaces the listener of
        // any share still awaiting its response.
        shareListener = itemShareListener;
        try {
            sendShare(shareBitmap, SendMessageToWX.Req.WXSceneSession);
        } catch (Exception e) {
            // This covers exceptions thrown inside sendShare, such as calling it before init.
            itemShareListener.onShareFailure(e);
        }
    }

    public static void shareToFriend(GalnovioShareListener itemShareListener) {
        shareToFriend(null, itemShareListener);
    }

    public static void shareToMoments(Bitmap shareBitmap, GalnovioShareListener itemShareListener) {
        shareListener = itemShareListener;
        try {
            sendShare(shareBitmap, SendMessageToWX.Req.WXSceneTimeline);
        } catch (Exception e) {
            itemShareListener.onShareFailure(e);
        }
    }

    public static void shareToMoments(GalnovioShareListener itemShareListener) {
        shareToMoments(null, itemShareListener);
    }

    public static Bitmap getImgBitMap(){
        return decodeBitmap(getImgBytes());
    }


    public static String getImgPath(){
        // The result is null when the saved share image does not exist.
        if (FileUtils.fileExists(appContext, FIELD_NAME_SHARE_PATH_NAME, FIELD_NAME_SHARE_PNG_NAME))
            return appContext.getFilesDir() + "/" + FIELD_NAME_SHARE_PATH_NAME + "/" + FIELD_NAME_SHARE_PNG_NAME;
        else return null;
    }


    /**
     * This reads the same file that sendShare falls back to when no bitmap is given.
     */
    public static byte[] getImgBytes(){
        return FileUtils.readFile(appContext, FIELD_NAME_SHARE_PATH_NAME, FIELD_NAME_SHARE_PNG_NAME);
    }
}
