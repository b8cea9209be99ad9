/*
 * Singleton that runs account work as tasks on one single-thread executor, so requests run one at
 * a time in submission order: login, WeChat login, invites, parent lookup, game data storage and
 * share image download. Each task calls ToolboxRequester and, on success, copies the response into
 * LocalConfigManager or into the nickName, sex and headUrl fields. Results reach callers through
 * listener interfaces. Login, WeChat login, invite and share image callbacks are posted to
 * mainHandler, while storage, game data and parent lookup callbacks run on the executor thread. A
 * successful login stores the remote config, then checkInstallTrace may report an invite from
 * install parameters and looks up the inviter.
 */
package com.milefen.gaming.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import cn.net.shoot.sharetracesdk.AppData;
import cn.net.shoot.sharetracesdk.ShareTrace;
import cn.net.shoot.sharetracesdk.ShareTraceInstallListener;

import com.google.gson.Gson;
import com.milefen.gaming.GalnovioShare;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.toolbox.ranking.RankingTools;
import com.milefen.gaming.utils.FileUtils;
import com.milefen.gaming.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class Toolbox {

    public String nickName;      // 昵称
    public String headUrl;   // 头像url
    public int sex;         // 性别
    /**
     * Created once by getInstance and never cleared in this class.
     */
    private static Toolbox instance;
    /**
     * Overwritten with the context passed to every getInstance call; LoadShareImgTask writes its
     * file and LoginTask reaches RankingTools through it.
     */
    private static Context appContext;
    private static Logger logger = new Logger(Toolbox.class.getSimpleName());
    private final Handler mainHandler; // to ensure all listeners are triggered on main thread.
    private final ToolboxRequester requester;
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * Core and maximum size 1 with an unbounded queue means one worker thread runs tasks strictly
     * in submission order, and a queued task waits behind any slow request; the queue never fills,
     * so execute() does not reject for capacity.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1,
            TimeUnit.SECONDS, taskQueue);

    // 只有登录成功时，才为true
    private boolean accountLinked;

    // 登录成功后为true，重置配置时为false
    private boolean loggedIn;
    /**
     * Set only by LoginTask: true when the login response carries a userInfo object, false
     * otherwise.
     */
    private boolean wxLogined; // 是否已进行微信登录


    private void setSex(int sex) {
        this.sex = sex;
    }

    /**
     * The requester and main-thread handler keep the context of the first getInstance call;
     * resetConfig here makes the stored red envelope config empty before any login.
     */
    private Toolbox(Context context) {
        this.requester = new ToolboxRequester(context);
        this.mainHandler = new Handler(context.getMainLooper());
        this.resetConfig();
    }

    /**
     * Runs InviteTask on the shared executor, so the invite waits behind any login or data request
     * already queued.
     */
    private void submitInvite(int parentId, InviteListener inviteListener) {
        executor.execute(new InviteTask(parentId, inviteListener));
    }

    private void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    /**
     * Returns null for a null bitmap; PNG is lossless, so the quality value of 100 does not change
     * the output.
     */
    private byte[] bitmapToPng(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    private void setNickName(String nickName) {
        this.nickName = nickName;
    }

    private void resetConfig() {
        this.loggedIn = false;
        // An empty config replaces the stored one, so its getters give their defaults.
        LocalConfigManager.getInstance().setRedEnvelopeConfig(new RedEnvelopeConfig(new HashMap<>()));
    }

    /**
     * ShareTrace is asked for install parameters only when the stored parent user id is zero or
     * negative; the inviter lookup at the end runs in every case.
     */
    private void checkInstallTrace() {
        if (LocalConfigManager.getInstance().getParentUserId() <= 0) {
            // The ShareTrace request is posted to the main looper, so it starts on the main thread
            // even though LoginTask calls this from the executor thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("before get installtrace");
                    ShareTrace.getInstallTrace(new ShareTraceInstallListener() {
                        @Override
                        public void onError(int code, String message) {
                            Logger.log("install error: " + code + " msg: " + message);
                        }

                        @Override
                        public void onInstall(AppData appData) {
                            Logger.log("paramsdata: "+appData.getParamsData());
                            String paramsData = appData.getParamsData();
                            // Only a params string holding "userId" and "=" is used; the value
                            // after "userId=", up to the next "&", is parsed as the parent id, and
                            // a non-number there throws NumberFormatException.
                            if(paramsData!=null&&paramsData.contains("=")&&paramsData.contains("userId")) {
                                // For example, "a=1&userId=42&b=7" splits to "42&b=7", then to
                                // "42", and invited(42) is called.
                                String[] invited = paramsData.split("userId=")[1].split("&");
                                Logger.log("invited: " + invited[0]);
                                invited(Integer.parseInt(invited[0]));
                            }
                        }
                    });
                }
            });
        }
        // With a null listener this only does work when no parent info is cached and the parent id
        // is not negative, in which case LookatParentTask fetches and stores the parent.
        getInvitorUserInfo(null);
    }

    public static synchronized Toolbox getInstance(Context context) {
        // Every call replaces appContext, but the instance, and with it the requester and handler,
        // is built only on the first call; synchronized keeps two threads from building two
        // instances.
        appContext = context;

        if (instance == null) {
            instance = new Toolbox(context);
        }
        return instance;
    }

    /**
     * Reads the balance that LoginTask stores from the response's getVersion() value.
     */
    public Integer getAccountBalance() {
        return LocalConfigManager.getInstance().getBalance();
    }

    public void getGameData(GetGameDataListener getGameDataListener) {
        executor.execute(new GetGameDataTask(getGameDataListener));
    }

    public String getHeadUrl() {
        return headUrl;
    }

    /**
     * Answers from cache when it can: stored parent JSON is parsed as UserInfo and handed to the
     * listener on the calling thread, and a negative parent id, as LookatParentTask sets on code
     * -18, gives the listener null.
     */
    public void getInvitorUserInfo(LookatParentListener listener) {
        String parentUserInfo = LocalConfigManager.getInstance().getParentUserInfo();
        UserInfo userInfo = null;
        if(StringUtils.isNotEmpty(parentUserInfo)){
            userInfo = new Gson().fromJson(parentUserInfo, UserInfo.class);
            if (listener == null) {
                return;
            }
        }else if(LocalConfigManager.getInstance().getParentUserId() < 0){
            if (listener == null) {
                return;
            }
        }else {
            // Otherwise the parent is fetched on the executor; the listener, which may be null
            // here, is then called from the executor thread, not the main thread.
            executor.execute(new LookatParentTask(listener));
            return;
        }
        listener.onLookatUserInfoSuccess(userInfo);
    }

    public String getNickName() {
        return nickName;
    }

    public int getSex() {
        return sex;
    }

    /**
     * 被邀请成功
     */
    public void invited(int parentId) {
        // Skips the invite when either id is zero or when the parent id is not smaller than the
        // user's own reward id.
        int userId = LocalConfigManager.getInstance().getRewardUserId();
        if (userId == 0 || parentId == 0) {
            return;
        }
        // For example, user 120 with parent 45 goes on to invite, while parent 120 or 150 is
        // ignored.
        if (userId <= parentId) {
            return;
        }
        InviteListener inviteListener = new InviteListener() {
            @Override
            public void onInviteFailure(Exception exception) {
                // Failures are only logged; no parent is stored here, so a later checkInstallTrace
                // can try the install trace again.
                Logger.log(exception.toString());
                exception.printStackTrace();
            }

            @Override
            public void onInviteSuccess(OrderResult orderResult) {
                // Only a successful invite stores the parent id and the returned OrderResult as
                // JSON, which getInvitorUserInfo later parses as UserInfo.
                LocalConfigManager.getInstance().setParentUserId(parentId);

                String parentUserInfo = new Gson().toJson(orderResult, OrderResult.class);
                LocalConfigManager.getInstance().setParentUserInfo(parentUserInfo);
            }
        };
        submitInvite(parentId, inviteListener);
    }

    public boolean isWxLogined() {
        return wxLogined;
    }

    public void login(LoginListener loginListener) {
        login(null, loginListener);
    }

    /**
     * promoInviteCode is null when called through the one-argument overload and is passed to the
     * requester as given.
     */
    public void login(final String promoInviteCode, LoginListener loginListener) {
        executor.execute(new LoginTask(promoInviteCode, loginListener));
    }

    /**
     * Downloads the share image into files/share/to_share.png; the listener, when given, gets the
     * bitmap.
     */
    public void preLoadShareImg(LoadShareImgListener loadShareImgListener) {
        LoadShareImgTask task = new LoadShareImgTask();
        task.toolbox = this;
        task.listener = loadShareImgListener;
        executor.execute(task);
    }

    public void storageGameData(Map gameData, StorageGameDataListener storageGameDataListener) {
        executor.execute(new StorageTask(gameData, storageGameDataListener));
    }

    public void wxLogin(String code, WXLoginListener wxLoginListener) {
        executor.execute(new WXLoginTask(code, wxLoginListener));
    }

    /**
     * Stores game data; both listener callbacks run on the executor thread, and a null listener
     * makes the request fire-and-forget.
     */
    private class StorageTask implements Runnable {
        private final Map data;
        private final StorageGameDataListener listener;

        StorageTask(Map data, StorageGameDataListener listener) {
            this.data = data;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                final ApiResponse apiResponse = requester.storeGameData(this.data);
                if (listener != null) {
                    if (apiResponse.getCode() == 0) {
                        listener.onStorageGameDataSuccess();
                    } else {
                        listener.onSorageGameDataFailure(new RedEnvelopeException(apiResponse));
                    }
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onSorageGameDataFailure(e);
                }
            }
        }
    }

    public interface StorageGameDataListener {

        void onSorageGameDataFailure(Exception exception);

        void onStorageGameDataSuccess();

    }

    /**
     * Fetches stored game data and hands the listener a non-null map, using an empty one when the
     * server sent none; callbacks run on the executor thread.
     */
    private class GetGameDataTask implements Runnable {

        private final GetGameDataListener listener;

        GetGameDataTask(GetGameDataListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                final ApiResponse apiResponse = requester.fetchGameData();
                if (apiResponse.getCode() == 0) {

                    if (this.listener != null) {
                        Map gameData = apiResponse.getData().getGameData();
                        if (gameData == null) gameData = new HashMap();
                        this.listener.onObtainGameData(gameData);
                    }
                } else {
                    if (this.listener != null) {
                        this.listener.onObtainGameDataFailure(new RedEnvelopeException(apiResponse));
                    }
                }
            } catch (Exception e) {
                if (this.listener != null) {
                    this.listener.onObtainGameDataFailure(e);
                }
            }
        }
    }

    public interface GetGameDataListener {

        void onObtainGameData(Map gameData);

        void onObtainGameDataFailure(Exception exception);

    }

    public interface LookatParentListener {

        void onLookatFailure(Exception exception);

        void onLookatUserInfoSuccess(UserInfo userInfo);

    }



    /**
     * Asks the server for this user's parent and caches it in LocalConfigManager; callbacks run on
     * the executor thread.
     */
    private class LookatParentTask implements Runnable {
        private final LookatParentListener listener;

        LookatParentTask(LookatParentListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                final ApiResponse apiResponse = requester.fetchParent();
                if (apiResponse.getCode() == 0) {
                    Gson gson = new Gson();
                    // The response data is serialized as OrderResult and read back as UserInfo, so
                    // only fields whose JSON names match carry over; the same JSON string is what
                    // gets cached.
                    String parentUserInfo = gson.toJson(apiResponse.getData(), OrderResult.class);
                    UserInfo userInfo = gson.fromJson(parentUserInfo, UserInfo.class);
                    LocalConfigManager.getInstance().setParentUserId(userInfo.getUserId());
                    LocalConfigManager.getInstance().setParentUserInfo(parentUserInfo);
                    if (this.listener != null) {
                        this.listener.onLookatUserInfoSuccess(userInfo);
                    }
                } else if (apiResponse.getCode() == -18) {
                    // A positive parent id already stored is kept; otherwise it becomes -1, which
                    // makes getInvitorUserInfo answer null without asking the server again.
                    if (LocalConfigManager.getInstance().getParentUserId() <= 0) {
                        LocalConfigManager.getInstance().setParentUserId(-1);
                    }
                    if (this.listener != null) {
                        this.listener.onLookatUserInfoSuccess(null);
                    }
                } else {
                    if (this.listener != null) {
                        this.listener.onLookatFailure(new RedEnvelopeException(apiResponse));
                    }
                }
            } catch (Exception e) {
                if (this.listener != null) {
                    this.listener.onLookatFailure(e);
                }
            }
        }
    }

    public interface WXLoginListener {

        void onWxLoginFailure(Exception exception);

        void onWxLoginSuccess(String nickName, int sex, String headUrl);
    }

    /**
     * Exchanges a WeChat login code; the profile fields are updated on the executor thread before
     * the listener is called on the main thread.
     */
    private class WXLoginTask implements Runnable {
        private final String code;
        private final WXLoginListener listener;

        WXLoginTask(String code, WXLoginListener listener) {
            this.listener = listener;
            this.code = code;
        }

        private void handleLoginSuccess(ApiResponse apiResponse) {
            listener.onWxLoginSuccess(apiResponse.getData().getNickName(), apiResponse.getData().getSex(), apiResponse.getData().getHeadUrl());
        }

        private void handleLoginFailure(Exception exception) {
            listener.onWxLoginFailure(exception);
        }

        private void handleLoginError(ApiResponse apiResponse) {
            listener.onWxLoginFailure(new RedEnvelopeException(apiResponse));
        }

        @Override
        public void run() {
            try {
                final ApiResponse apiResponse = requester.wxLogin(code);
                if (apiResponse.getCode() == 0) {
                    setNickName(apiResponse.getData().getNickName());
                    setSex(apiResponse.getData().getSex());
                    setHeadUrl(apiResponse.getData().getHeadUrl());
                    mainHandler.post(() -> handleLoginSuccess(apiResponse));
                } else {
                    mainHandler.post(() -> handleLoginError(apiResponse));
                }
            } catch (Exception e) {
                if (listener != null) {
                    mainHandler.post(() -> handleLoginFailure(e));
                }
            }
        }
    }

    public interface InviteListener {

        void onInviteFailure(Exception exception);

        void onInviteSuccess(OrderResult orderResult);
    }

    /**
     * Reports the parent id to the server; every outcome reaches the listener on the main thread.
     */
    private class InviteTask implements Runnable {
        private final int parentId;
        private final InviteListener listener;

        InviteTask(int parentId, InviteListener listener) {
            this.parentId = parentId;
            this.listener = listener;
        }

        private void handleInviteSuccess(ApiResponse apiResponse) {
            listener.onInviteSuccess(apiResponse.getData());
        }

        private void handleInviteFailure(Exception exception) {
            listener.onInviteFailure(exception);
        }

        private void handleInviteError(ApiResponse apiResponse) {
            listener.onInviteFailure(new RedEnvelopeException(apiResponse));
        }

        private void handleInviteRejected(ApiResponse apiResponse) {
            listener.onInviteFailure(new RedEnvelopeException(apiResponse));
        }

        @Override
        public void run() {
            try {
                final ApiResponse apiResponse = requester.invite(parentId);
                if (apiResponse.getCode() == 0) {
                    mainHandler.post(() -> handleInviteSuccess(apiResponse));
                } else if (apiResponse.getCode() == -17) {
                    mainHandler.post(() -> handleInviteError(apiResponse));
                } else {
                    mainHandler.post(() -> handleInviteRejected(apiResponse));
                }
            } catch (Exception e) {
                mainHandler.post(() -> handleInviteFailure(e));
            }
        }
    }

    public interface LoadShareImgListener {
        void onSuccess(Bitmap bitmap);

        void onFailure(Exception exception);
    }

    /**
     * Created by preLoadShareImg; toolbox must be set before run() or it throws
     * NullPointerException.
     */
    private class LoadShareImgTask implements Runnable {
        /**
         * Package-visible and set by preLoadShareImg, unlike the listener; it supplies the
         * requester, the PNG conversion and the main handler.
         */
        Toolbox toolbox;
        private LoadShareImgListener listener;

        private void deliverBitmap(Bitmap bitmap) {
            listener.onSuccess(bitmap);
        }

        private void deliverFailure(Exception exception) {
            listener.onFailure(exception);
        }

        @Override
        public void run() {
            try {
                // Runs on the executor thread, so the download and file write do not block the
                // main thread.
                Bitmap bitmap = toolbox.requester.loadShareImage();
                // The PNG goes where GalnovioShare reads the share image; the listener gets the bitmap.
                FileUtils.writeFile(appContext, GalnovioShare.FIELD_NAME_SHARE_PATH_NAME,
                        GalnovioShare.FIELD_NAME_SHARE_PNG_NAME, toolbox.bitmapToPng(bitmap));

                if (listener != null) {
                    toolbox.mainHandler.post(() -> deliverBitmap(bitmap));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    toolbox.mainHandler.post(() -> deliverFailure(e));
                }
            }
        }
    }

    public interface LoginListener {

        void onFailure(Exception exception);

        void onSuccess(boolean payStatus, int redAmount, RedEnvelopeConfig redEnvelopeConfig);
    }

    /**
     * Logs in through the requester and, on success, copies the whole remote configuration into
     * LocalConfigManager and the profile fields before reporting on the main thread.
     */
    private class LoginTask implements Runnable {

        private final String promoInviteCode;
        private final LoginListener listener;

        LoginTask(String promoInviteCode, LoginListener listener) {
            this.listener = listener;
            this.promoInviteCode = promoInviteCode;
        }

        private void notifySuccess() {
            // Reports loggedIn as payStatus and the stored balance as redAmount.
            listener.onSuccess(loggedIn, getAccountBalance(),
                    LocalConfigManager.getInstance().getRedEnvelopeConfig());
        }

        /**
         * Posts the failure to the main thread, matching where success is delivered.
         */
        private void notifyFailure(Exception exception) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }

        private void postSuccess() {
            mainHandler.post(() -> notifySuccess());
        }

        @Override
        public void run() {
            try {
                final ApiResponse apiResponse = requester.login(promoInviteCode);


                // Code -200 is not a failure here: the config is reset and the listener still gets
                // onSuccess, with payStatus false and the empty red envelope config.
                if (apiResponse.getCode() == -200) {
                    resetConfig();
                } else {

                    // Any other non-zero code clears loggedIn and the config, then reports
                    // failure.
                    if (apiResponse.getCode() != 0) {
                        resetConfig();
                        notifyFailure(new RedEnvelopeException(apiResponse));
                        return;
                    }

                        // Set before the config is stored, so an exception in the steps below
                        // still leaves both true while the listener gets onFailure.
                        loggedIn = true;
                        accountLinked = true;

                    LocalConfigManager.getInstance().setNewUser(true);
                    LocalConfigManager.getInstance().setAchievements(apiResponse.getData().getAchievements());
                    // The balance is taken from the response's version value, and
                    // getAccountBalance later reads it from here.
                    LocalConfigManager.getInstance().setBalance(apiResponse.getData().getVersion());
                    LocalConfigManager.getInstance().setInstallTime(apiResponse.getData().getInstallTime());
                    LocalConfigManager.getInstance().setConfigGroup(apiResponse.getData().getConfig().getConfigGroup());
                    LocalConfigManager.getInstance().setParentUserId(apiResponse.getData().getConfig().getParentUserId());
                    LocalConfigManager.getInstance().setRewardUserId(apiResponse.getData().getConfig().getRewardUserId());
                    LocalConfigManager.getInstance().syncTime = apiResponse.getData().getSyncTime();
                    LocalConfigManager.getInstance().extraParams = apiResponse.getData().getConfig().getExtraParams();
                    LocalConfigManager.getInstance().setRedEnvelopeConfig(apiResponse.getData().getConfig().getRedEnvelopeConfig());
                    LocalConfigManager.getInstance().setSigninConfig(apiResponse.getData().getConfig().getSigninConfig());
                    LocalConfigManager.getInstance().setLocalTasks(apiResponse.getData().getConfig().getLocalTasks());
                    LocalConfigManager.getInstance().setRedEnvelopeBuffs(apiResponse.getData().getConfig().getRedEnvelopeBuffs());
                    LocalConfigManager.getInstance().saveMissionTask(apiResponse.getData().getConfig().getMissionState());
                    LocalConfigManager.getInstance().setUserLoginDate(new Date().getTime());
                    LocalConfigManager.getInstance().setSessionStartTime(apiResponse.getData().getSessionStartTime());

                    // RankingTools is left untouched when the response has no unclaimed data.
                    if(apiResponse.getData().getUnclaimedData()!=null){
                        RankingTools.getInstance(appContext).setUnclaimedData(apiResponse.getData().getUnclaimedData());
                    }

                    if (apiResponse.getData().getUserInfo() != null) {
                        UserInfo userInfo = apiResponse.getData().getUserInfo();
                        // The response's top-level nickName fills in when userInfo has none;
                        // without userInfo, sex falls back to 0 and headUrl to an empty string.
                        setNickName(userInfo.getNickName() == null ? apiResponse.getData().getNickName() : userInfo.getNickName());
                        setSex(userInfo.getSex());
                        setHeadUrl(userInfo.getHeadUrl());
                        wxLogined = true;
                    } else {
                        wxLogined = false;
                        setNickName(apiResponse.getData().getNickName());
                        setSex(0);
                        setHeadUrl("");
                    }

                    // Runs after setParentUserId above, so the install trace is checked only when
                    // the server gave no positive parent id.
                    checkInstallTrace();

                }

                // Reached after code 0 and after code -200.
                postSuccess();
            } catch (Exception e) {
                // Any exception, including one thrown part-way through storing the config, reports
                // failure on the main thread.
                notifyFailure(e);
                logger.debug("login exception. ", e);
                e.printStackTrace();
            }
        }
    }


}
