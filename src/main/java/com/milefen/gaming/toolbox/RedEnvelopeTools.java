/*
 * Wraps the server calls for one placement's red envelopes behind listener callbacks: claim, open,
 * double, withdraw, records and rewards. Each public method queues a Runnable on a single-thread
 * executor, so requests from one instance run one at a time in submission order. Each task calls
 * RedEnvelopeApi, updates shared state in LocalConfigManager and ProgressStore, reports events,
 * and mostly posts the result to the main looper. A successful claim stores the unopened flag, a
 * time-stamped cached result and the request parameters under the placement key. Open and double
 * read that state and then clear it, so they normally follow a claim on the same placement.
 * Instances come from create, which keeps one per placement.
 */
package com.milefen.gaming.toolbox;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.milefen.gaming.ProgressStore;
import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.event.TrackingEvent;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class RedEnvelopeTools {

    /**
     * Used only by WithdrawalInfoTask, to log successful responses.
     */
    private final static Logger logger = new Logger(RedEnvelopeTools.class.getSimpleName());
    /**
     * Used for every server call except the reward call, which builds its own client. ClaimTask
     * reads its lastRequestParams right after a successful claim.
     */
    private final RedEnvelopeApi api;
    /**
     * Context passed when create first built the instance for this placement. Later create calls
     * for the same placement return this instance and keep this context.
     */
    private Context context;
    /**
     * Refreshed from ProgressStore on each successful server claim and reused unchanged when a
     * claim is replayed from the cache. Passed to claim listeners and to the open-UI callback.
     */
    private boolean innerClaimed;
    /**
     * Main-looper handler. Tasks post listener callbacks through it so they run on the main thread
     * instead of the executor's worker.
     */
    private final Handler mainHandler;
    /**
     * Unbounded FIFO queue behind the executor. Submissions are never rejected for capacity; they
     * wait until the single worker is free.
     */
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * Config keys read by showOpenUI; both default to true when absent.
     */
    private final static String forceFirstKey = "forceFirst";
    private final static String allowRedSceneKey = "allowRedScene";

    /**
     * Core and maximum size of 1 give one worker thread. Core threads do not time out by default,
     * so the one-second keep-alive does not stop it, and tasks from this instance never overlap.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, this.taskQueue);

    private Integer balance;
    /**
     * Doubling id from the latest successful server claim that returned more than one envelope. It
     * is null after a single-envelope claim. The no-argument multipleRedEnvelope doubles this id.
     */
    private Long pendingDoublingId;
    /**
     * Key for this instance's entries in LocalConfigManager.boolFlags and toolboxMap, in
     * placementInfos and in ProgressStore.
     */
    String placement;
    /**
     * Request parameters of the last successful claim per placement. OpenTask takes the level from
     * here for its report and, on code -5, the level and source for a retry claim.
     */
    private Map<String, RequestParams> placementInfos = new HashMap<>();

    /**
     * Private, so instances come only through create, which also registers them per placement.
     */
    private RedEnvelopeTools(Context context) {
        this.context = context;
        api = new RedEnvelopeApi(context);
        this.mainHandler = new Handler(context.getMainLooper());
    }

    private RedEnvelopeTools(Context context, String placement) {
        this(context);
        this.placement = placement;
    }

    /**
     * Looks up key, in practice always the placement, in LocalConfigManager.boolFlags. A missing
     * key or a stored null yields defaultValue.
     */
    private boolean getBooleanFlag(String key, boolean defaultValue) {

        Boolean current = LocalConfigManager.getInstance().boolFlags.get(key);
        if(current != null) {
            return current;
        }
        return defaultValue;
    }

    /**
     * Returns the registered instance for placement, or creates and registers one. Repeated calls
     * with the same placement therefore share the executor, pendingDoublingId and innerClaimed.
     * For a null or empty placement it logs an error and returns null, so callers need to check
     * the result.
     */
    public static RedEnvelopeTools create(Context context, String placement) {
        if(StringUtils.isNotEmpty(placement)){
            RedEnvelopeTools instance;
            if(LocalConfigManager.getInstance().redEnvelopeTools.containsKey(placement)){
                instance = LocalConfigManager.getInstance().redEnvelopeTools.get(placement);
            }else{
                instance = new RedEnvelopeTools(context, placement);
                LocalConfigManager.getInstance().redEnvelopeTools.put(placement, instance);
            }
            return instance;
        }else{
            Log.e("GalnovioSDK", "please use correct placement key");
            return null;
        }
    }

    /**
     * Red envelope settings held by LocalConfigManager; showOpenUI reads allowRedScene and
     * forceFirst from them.
     */
    public static RedEnvelopeConfig getConfig() {
        return LocalConfigManager.getInstance().getRedEnvelopeConfig();
    }

    /**
     * Gate for the withdrawal, claim, records, withdrawal-info, double and open requests. It
     * reflects the config's new-user state. When false, those methods call listener.onFailure at
     * once on the calling thread and queue nothing.
     */
    static public boolean isEnabled() {
        return LocalConfigManager.getInstance().isNewUser();
    }

    public void applyForWithdrawal(int amount, String account, ApplyForWithdrawalListener listener) {
        if (isEnabled()){
            this.executor.execute(new RedEnvelopeTools.ApplyForWithdrawalTask(amount, account, listener));
        } else {
            listener.onFailure(new RedEnvelopeException("not enabled"));
        }
    }

    /**
     * Full claim entry point. id selects a specific envelope and may be null. level is sent in
     * string form, and source becomes the note that ClaimTask trims.
     */
    public void claimMultipleRedEnvelope(Integer id, Integer level, boolean autoOpen, String source, ClaimMultipleRedEnvelopeListener listener, ClaimRedEnvelopeUIListener uiListener) {
        if (isEnabled()) {
            executor.execute(new RedEnvelopeTools.ClaimTask(id, level, source, autoOpen, listener, uiListener));
        } else {
            listener.onFailure(new RedEnvelopeException("not enabled"));
        }
    }

    /**
     * Claims without auto-open and without UI callbacks.
     */
    public void claimMultipleRedEnvelope(Integer level, String source, ClaimMultipleRedEnvelopeListener listener) {
        claimMultipleRedEnvelope(level, false, source, listener, null);
    }

    public void claimMultipleRedEnvelope(Integer level, boolean autoOpen, String source, ClaimMultipleRedEnvelopeListener multipleListener, ClaimRedEnvelopeUIListener uiListener) {
        claimMultipleRedEnvelope(null, level, autoOpen, source, multipleListener, uiListener);
    }

    /**
     * Single-envelope form of the claim. It adapts the multiple-claim callback by dropping
     * envelopeCount, uses autoOpen false and passes no UI listener.
     */
    public void claimRedEnvelope(Integer level, String source, ClaimRedEnvelopeListener listener) {
        claimMultipleRedEnvelope(level, false, source, new RedEnvelopeTools.ClaimMultipleRedEnvelopeListener() {
            public void onSuccess(boolean hasUnopenedRedEnvelope, int amount, int envelopeCount, boolean innerClaimed, int todayRemaining) {
                listener.onSuccess(hasUnopenedRedEnvelope, amount, innerClaimed, todayRemaining);
            }

            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        }, null);
    }

    /**
     * Page index and size are forwarded to the server unchanged.
     */
    public void getAllWithdrawalRecords(Integer pageIndex, Integer pageSize, GetAllWithdrawalRecordsListener listener) {
        if (isEnabled()){
            this.executor.execute(new RedEnvelopeTools.GetWithdrawalRecordsTask(pageIndex, pageSize, listener));
        } else {
            listener.onFailure(new RedEnvelopeException("not enabled"));
        }
    }

    /**
     * Not gated by isEnabled; the task is always queued.
     */
    public void getCoinRecord(Integer userId, int pageNo, int pageSize, CoinRecordListener listener) {
        this.executor.execute(new CoinRecordTask(userId, pageNo, pageSize, listener));
    }

    public void getWithdrawalInfo(WithdrawalInfoListener listener) {
        if (isEnabled()){
            this.executor.execute(new WithdrawalInfoTask(listener));
        } else {
            listener.onFailure(new RedEnvelopeException("not enabled"));
        }
    }

    /**
     * Reads the placement's unopened flag. A successful claim sets it from the server response,
     * and a successful open or double sets it to false. Before any claim it is false.
     */
    public boolean hasUnopenedRedEnvelope() {
        return getBooleanFlag(this.placement, false);
    }

    /**
     * Doubles the envelope recorded by the last multi-envelope claim. If there is none, the id is
     * null and the task reports a no-doubling failure without calling the server.
     */
    public void multipleRedEnvelope(MultipleRedEnvelopeListener listener) {
        multipleRedEnvelope(this.pendingDoublingId, listener);
    }

    public void multipleRedEnvelope(Long id, MultipleRedEnvelopeListener listener) {
        if (isEnabled()){
        this.executor.execute(new MultipleTask(id, listener));
    } else {
        listener.onFailure(new RedEnvelopeException("not enabled"));
    }
    }

    /**
     * Opens the envelope for this instance's placement. The server receives only the placement;
     * the task then uses the cached claim and placementInfos for follow-up steps.
     */
    public void openRedEnvelope(OpenRedEnvelopeListener listener) {
        if (isEnabled()){
        this.executor.execute(new OpenTask(listener));
    } else {
        listener.onFailure(new RedEnvelopeException("not enabled"));
    }
    }

    /**
     * Not gated by isEnabled. Unlike the other tasks, its listener is called on the executor's
     * worker thread instead of being posted to the main thread.
     */
    public void receiveReward(long id, ReceiveRewardListener listener) {
        this.executor.execute(new ReceiveRewardTask(id, listener));
    }

    public interface ApplyForWithdrawalListener {
        void onSuccess(String status);

        void onFailure(Exception e);
    }

    public interface ClaimRedEnvelopeListener {
        void onSuccess(boolean hasUnopenedRedEnvelope, int openAmount, boolean innerClaimed, int todayRemaining);

        void onFailure(Exception e);
    }

    /**
     * Called by ClaimTask.showOpenUI directly on the executor's worker thread, so implementations
     * that touch views need to switch to the main thread.
     */
    public interface ClaimRedEnvelopeUIListener {
        void shouldShowOpenRedEnvelopeUI(boolean innerClaimed);

        void shouldPlayRedEnveloperCollapseAnimation();
    }

    /**
     * onSuccess receives the unopened flag, the amount (0 if absent), the envelope count (1 if
     * absent), the instance's innerClaimed and today's remaining count (0 if absent).
     */
    public interface ClaimMultipleRedEnvelopeListener {
        void onSuccess(boolean hasUnopenedRedEnvelope, int openAmount, int envelopeCount, boolean innerClaimed, int todayRemaining);

        void onFailure(Exception e);
    }

    public interface CoinRecordListener {
        void onSuccess(List<CoinRecord> list);

        void onFailure(Exception e);
    }

    public interface GetAllWithdrawalRecordsListener {
        void onSuccess(List<RedEnvelopeWithdrawalRecord> list);

        void onFailure(Exception e);
    }

    /**
     * The coupon map is passed through from the server response as it is.
     */
    public interface MultipleRedEnvelopeListener {
        void onSuccess(Integer amount, Integer balance, Map<String, Integer> coupon);

        void onFailure(Exception e);
    }

    public interface OpenRedEnvelopeListener {
        void onSuccess(Integer amount, Integer balance, Map<String, Integer> coupon);

        void onFailure(Exception e);
    }

    public interface ReceiveRewardListener {
        void onSuccess(int amount, int balance);

        void onFailure(Exception e);
    }

    public interface WithdrawalInfoListener {
        void onSuccess(Integer minAmount, Integer exchangeRate, List<WithdrawalInfo> withdrawalRules);

        void onFailure(Exception e);
    }

    /**
     * Sends one withdrawal request. Code 0 is success; any other code becomes a
     * RedEnvelopeException built from the response, and thrown exceptions are forwarded as they
     * are. All three outcomes are posted to the main thread.
     */
    class ApplyForWithdrawalTask implements Runnable {
        private int amount;
        private ApplyForWithdrawalListener listener;
        private String account;

        ApplyForWithdrawalTask(int amount, String account, ApplyForWithdrawalListener listener) {
            this.amount = amount;
            this.listener = listener;
            this.account = account;
        }

        public void run() {
            try {
                ApiResponse response = api.applyForWithdrawal(this.amount, this.account);
                if (response.getCode() == 0) {
                    RedEnvelopeTools.this.mainHandler.post(() -> RedEnvelopeTools.ApplyForWithdrawalTask.this.onSuccess(response));
                } else {
                    RedEnvelopeTools.this.mainHandler.post(() -> RedEnvelopeTools.ApplyForWithdrawalTask.this.onFailure(response));
                }
            } catch (Exception e) {
                RedEnvelopeTools.this.mainHandler.post(() -> RedEnvelopeTools.ApplyForWithdrawalTask.this.onFailure(e));
            }

        }

        /**
         * Sends a WithDrawalRecord inner event with the requested amount before passing the
         * server's status, as a string, to the listener.
         */
        private void onSuccess(ApiResponse response) {
            String status = String.valueOf(response.getData().getStatus());
            Map<String, Object> data = new HashMap();
            data.put("amount", this.amount);
            GalnovioEvents.sendInnerEvent(TrackingEvent.EventType.WithDrawalRecord, data);
            this.listener.onSuccess(status);
        }

        private void onFailure(Exception e) {
            this.listener.onFailure(e);
        }

        private void onFailure(ApiResponse response) {
            this.listener.onFailure(new RedEnvelopeException(response));
        }
    }

    /**
     * Fetches one page of withdrawal records and converts each raw entry into a typed record
     * before posting the list to the main thread.
     */
    class GetWithdrawalRecordsTask implements Runnable {
        private final GetAllWithdrawalRecordsListener listener;
        private final Integer page;
        private final Integer size;

        GetWithdrawalRecordsTask(Integer page, Integer size, GetAllWithdrawalRecordsListener listener) {
            this.listener = listener;
            this.page = page;
            this.size = size;
        }

        public void run() {
            try {
                ApiResponse response = api.getWithdrawalRecords(this.page, this.size);
                if (response.getCode() == 0) {
                    List list = response.getDataList();
                    ArrayList<RedEnvelopeWithdrawalRecord> records = new ArrayList();
                    Gson gson = new Gson();
                    Iterator iterator = list.iterator();

                    while (iterator.hasNext()) {
                        // Each element is a generic map. Serializing it back to JSON and parsing
                        // it as RedEnvelopeWithdrawalRecord maps it onto the typed class. An empty
                        // list gives an empty result.
                        Map map = (Map) iterator.next();
                        RedEnvelopeWithdrawalRecord record = gson.fromJson(gson.toJson(map), RedEnvelopeWithdrawalRecord.class);
                        records.add(record);
                    }

                    RedEnvelopeTools.this.mainHandler.post(() -> RedEnvelopeTools.GetWithdrawalRecordsTask.this.onSuccess(records));
                } else {
                    RedEnvelopeTools.this.mainHandler.post(() -> RedEnvelopeTools.GetWithdrawalRecordsTask.this.onFailure(response));
                }

            } catch (Exception e) {
                RedEnvelopeTools.this.mainHandler.post(() -> RedEnvelopeTools.GetWithdrawalRecordsTask.this.onFailure(e));
            }

        }

        private void onSuccess(ArrayList<RedEnvelopeWithdrawalRecord> records) {
            this.listener.onSuccess(records);
        }

        private void onFailure(Exception e) {
            this.listener.onFailure(e);
        }

        private void onFailure(ApiResponse response) {
            this.listener.onFailure(new RedEnvelopeException(response));
        }
    }

    /**
     * Same request, convert and post steps as GetWithdrawalRecordsTask, turning each map into a
     * CoinRecord.
     */
    private class CoinRecordTask implements Runnable {
        private int userId;
        private int pageNo;
        private int pageSize;
        private CoinRecordListener listener;

        CoinRecordTask(Integer userId, Integer pageNo, Integer pageSize, CoinRecordListener listener) {
            this.userId = userId;
            this.pageNo = pageNo;
            this.pageSize = pageSize;
            this.listener = listener;
        }

        public void run() {
            try {
                ApiResponse response = api.getCoinRecords(this.userId, this.pageNo, this.pageSize);
                if (response.getCode() == 0) {
                    List data = response.getDataList();
                    Gson gson = new Gson();
                    List<CoinRecord> coinRecordList = new ArrayList();
                    Iterator iterator = data.iterator();

                    while (iterator.hasNext()) {
                        Map map = (Map) iterator.next();
                        coinRecordList.add(gson.fromJson(gson.toJson(map), CoinRecord.class));
                    }

                    RedEnvelopeTools.this.mainHandler.post(() -> RedEnvelopeTools.CoinRecordTask.this.onSuccess(coinRecordList));
                } else {
                    RedEnvelopeTools.this.mainHandler.post(() -> RedEnvelopeTools.CoinRecordTask.this.onFailure(response));
                }
            } catch (Exception e) {
                RedEnvelopeTools.this.mainHandler.post(() -> RedEnvelopeTools.CoinRecordTask.this.onFailure(e));
            }

        }

        private void onSuccess(List<CoinRecord> coinRecordList) {
            this.listener.onSuccess(coinRecordList);
        }

        private void onFailure(Exception e) {
            this.listener.onFailure(e);
        }

        private void onFailure(ApiResponse response) {
            this.listener.onFailure(new RedEnvelopeException(response));
        }
    }

    /**
     * Claims an envelope for the placement, or replays the cached claim if one was made within the
     * sync interval. It then updates the per-placement state, reports the claim and decides which
     * UI callback to fire.
     */
    private class ClaimTask implements Runnable {
        private final Integer level;
        private final String note;
        private final ClaimMultipleRedEnvelopeListener listener;
        private final ClaimRedEnvelopeUIListener uiListener;
        private final boolean autoOpen;
        private final Integer envelopeId;

        ClaimTask(Integer id, Integer level, String note, boolean autoOpen, ClaimMultipleRedEnvelopeListener listener, ClaimRedEnvelopeUIListener uiListener) {
            this.level = level;
            // A null note becomes empty, and a longer note keeps its first 60 characters; for
            // example, a 75-character source is cut to 60.
            if (note == null) {
                note = "";
            } else if (note.length() > 60) {
                note = note.substring(0, 60);
            }

            this.note = note;
            this.listener = listener;
            this.uiListener = uiListener;
            this.autoOpen = autoOpen;
            this.envelopeId = id;
        }

        public void run() {
            try {
                // The claim flag is cleared before anything else, whether or not the claim
                // succeeds.
                ProgressStore.getInstance(RedEnvelopeTools.this.context).setClaimFlag(false);

                // Read before this claim can change the flag, so showOpenUI sees whether an
                // envelope was already waiting.
                boolean hasUnopenedRedEnvelope = RedEnvelopeTools.this.hasUnopenedRedEnvelope();

                //判断同步间隔内是否已有申请
                OrderResult cachedResult = LocalConfigManager.getInstance().toolboxMap.get(RedEnvelopeTools.this.placement);
                // Cache hit when a cached result exists and its claim time is less than syncTime
                // seconds old. With syncTime 30, a result stored 10000 ms ago is replayed without
                // a request, but one stored 40000 ms ago leads to a new server claim. Only
                // unopened claims are cached, and open or double clears the entry.
                if (cachedResult != null && ((new Date()).getTime() - cachedResult.getClaimTime()) < LocalConfigManager.getInstance().syncTime * 1000L) {
                    if (this.listener != null) {
                        Integer todayRemaining = cachedResult.getTodayRemaining();
                        int remaining = todayRemaining != null ? todayRemaining : 0;
                        Integer envelopeCount = cachedResult.getEnvelopeCount();
                        int count = envelopeCount != null ? envelopeCount : 1;
                        // Replayed values use the same defaults as the server path, and
                        // innerClaimed keeps the value left by the last server claim.
                        RedEnvelopeTools.this.mainHandler.post(() -> {
                            ClaimTask.this.listener.onSuccess(cachedResult.getUnopened() == null ? false : cachedResult.getUnopened(), cachedResult.getAmount() != null ? cachedResult.getAmount() : 0, count, RedEnvelopeTools.this.innerClaimed, remaining);
                        });
                    }

                    this.showOpenUI(hasUnopenedRedEnvelope, cachedResult, this.uiListener);
                } else {
                    // Sends the placement, the optional envelope id, the level in string form and
                    // the trimmed note.
                    ApiResponse response = api.claimRedEnvelope(RedEnvelopeTools.this.placement, this.envelopeId, String.valueOf(this.level), this.note);
                    if (response.getCode() == 0) {
                        // Must come straight after the claim, because lastRequestParams describes
                        // the most recent request made through the API client.
                        RedEnvelopeTools.this.placementInfos.put(RedEnvelopeTools.this.placement, RedEnvelopeTools.this.api.lastRequestParams);
                        LocalConfigManager.getInstance().boolFlags.put(RedEnvelopeTools.this.placement, response.getData().getUnopened());

                        Integer envelopeCount = response.getData().getEnvelopeCount();
                        Long returnedDoublingId = response.getData().getDoublingId();
                        Long totalNo = response.getData().getTotalNo();
                        ProgressStore.getInstance(RedEnvelopeTools.this.context).setTotalNo(totalNo != null ? totalNo : 0);
                        String innerClaimKey = LocalConfigManager.getInstance().extraParams.get("inner.claim");
                        // Read from ProgressStore under the placement, with the key named by the
                        // inner.claim extra parameter; defaults to false.
                        RedEnvelopeTools.this.innerClaimed = (Boolean) ProgressStore.getInstance(RedEnvelopeTools.this.context).getValue(RedEnvelopeTools.this.placement, innerClaimKey, false);
                        Integer todayRemaining = response.getData().getTodayRemaining();
                        long doublingId = returnedDoublingId != null ? returnedDoublingId : 0;
                        int count = envelopeCount != null ? envelopeCount : 1;
                        int remaining = todayRemaining != null ? todayRemaining : 0;
                        int openAmount = response.getData().getAmount() != null ? response.getData().getAmount() : 0;
                        // With envelopeCount 3 and doublingId 42, the instance keeps 42 for
                        // multipleRedEnvelope. With count 1, any earlier id is dropped. A missing
                        // doublingId with a count above 1 stores 0.
                        if (count > 1) {
                            RedEnvelopeTools.this.pendingDoublingId = doublingId;
                        } else {
                            RedEnvelopeTools.this.pendingDoublingId = null;

                        }

                        // Only an unopened result is cached, stamped with the local time so the
                        // sync-interval check can replay it.
                        if (response.getData().getUnopened()) {
                            OrderResult claimed = response.getData();
                            claimed.setClaimTime((new Date()).getTime());
                            LocalConfigManager.getInstance().toolboxMap.put(RedEnvelopeTools.this.placement, claimed);
                        }
                        // The first argument re-reads the flag just written from this response,
                        // not the value captured before the claim.
                        RedEnvelopeTools.this.mainHandler.post(() -> {
                            ClaimTask.this.listener.onSuccess(RedEnvelopeTools.this.getBooleanFlag(RedEnvelopeTools.this.placement, false), openAmount, count, RedEnvelopeTools.this.innerClaimed, remaining);
                        });
                        // Runs on the worker thread right after the post, so UI callbacks may fire
                        // before the listener's onSuccess runs on the main thread.
                        this.showOpenUI(hasUnopenedRedEnvelope, response.getData(), this.uiListener);

                        // Claim report with the balance, total_no as returned (possibly null),
                        // today's remaining count, the reward user id, and the level as a string
                        // when one was given.
                        Map<String, Object> data = new HashMap();
                        data.put("balance", response.getData().getBalance());
                        data.put("total_no", totalNo);
                        data.put("today_remaining", remaining);
                        data.put("uid", LocalConfigManager.getInstance().getRewardUserId());
                        if (this.level != null) {
                            data.put("level", this.level + "");
                        }
                        RedEnvelopeEvents.reportClaim(data);
                    } else {
                        RedEnvelopeTools.this.mainHandler.post(() -> {
                            ClaimTask.this.listener.onFailure(new RedEnvelopeException(response));
                        });
                    }
                }
            } catch (Exception e) {
                RedEnvelopeTools.this.mainHandler.post(() -> {
                    ClaimTask.this.listener.onFailure(e);
                });
            }

        }

        /**
         * Chooses between the open-envelope UI and the collapse animation. With allowRedScene on,
         * if an envelope was unopened before this claim, the UI shows only when forceFirst is on
         * and autoOpen was requested. Otherwise it shows when this result is unopened. When the UI
         * is not shown, an unopened result plays the collapse animation instead. For example, no
         * prior envelope plus an unopened result shows the UI, while a prior envelope, autoOpen
         * false and an unopened result plays the animation.
         */
        private void showOpenUI(boolean hasUnopenedRedEnvelope, OrderResult response, ClaimRedEnvelopeUIListener uiListener) {
            if (uiListener != null) {
                boolean shouldShowUI = false;
                if (RedEnvelopeTools.getConfig().getBoolean(RedEnvelopeTools.allowRedSceneKey, true)) {
                    if (hasUnopenedRedEnvelope) {
                        if (RedEnvelopeTools.getConfig().getBoolean(RedEnvelopeTools.forceFirstKey, true) && this.autoOpen) {
                            shouldShowUI = true;
                        }
                    } else {
                        shouldShowUI = response.getUnopened();
                    }
                }

                if (shouldShowUI) {
                    uiListener.shouldShowOpenRedEnvelopeUI(RedEnvelopeTools.this.innerClaimed);
                } else if (response.getUnopened()) {
                    uiListener.shouldPlayRedEnveloperCollapseAnimation();
                }
            }

        }
    }

    /**
     * Doubles a multi-envelope reward by its doubling id, and on success treats the placement as
     * opened. Progress is recorded only if the unopened flag was set, but the flag and the cached
     * claim are cleared either way.
     */
    private class MultipleTask implements Runnable {
        private final Long doublingId;
        private final MultipleRedEnvelopeListener listener;

        private MultipleTask(Long id, MultipleRedEnvelopeListener listener) {
            this.doublingId = id;
            this.listener = listener;
        }

        public void run() {
            try {
                if (this.doublingId != null) {
                    ApiResponse response = RedEnvelopeTools.this.api.doubleRedEnvelope(this.doublingId);
                    if (response.getCode() == 0) {
                        boolean unopen = false;
                        // A missing flag counts as not unopened.
                        if(LocalConfigManager.getInstance().boolFlags.get(RedEnvelopeTools.this.placement) != null){
                            unopen = LocalConfigManager.getInstance().boolFlags.get(RedEnvelopeTools.this.placement);
                        }
                        if(unopen){
                            // Same progress updates, in the same order, as a successful open.
                            ProgressStore.getInstance(RedEnvelopeTools.this.context).recordOpen(RedEnvelopeTools.this.placement);
                            ProgressStore.getInstance(RedEnvelopeTools.this.context).incrementOpenCount();
                            ProgressStore.getInstance(RedEnvelopeTools.this.context).resetPlacement(RedEnvelopeTools.this.placement);
                            ProgressStore.getInstance(RedEnvelopeTools.this.context).setHasPending(false);
                            ProgressStore.getInstance(RedEnvelopeTools.this.context).setOpened(true);
                        }

                        LocalConfigManager.getInstance().boolFlags.put(RedEnvelopeTools.this.placement, false);
                        // Storing null instead of removing the entry still makes the sync-interval
                        // check miss, because the lookup returns null.
                        LocalConfigManager.getInstance().toolboxMap.put(RedEnvelopeTools.this.placement, null);

                        Map<String, Object> data = new HashMap();
                        data.put("uid", LocalConfigManager.getInstance().getRewardUserId());
                        data.put("amount", response.getData().getAmount());
                        data.put("balance", response.getData().getBalance());
                        RedEnvelopeEvents.reportMultiple(data);
                        // The balance returned by the server replaces the stored one.
                        LocalConfigManager.getInstance().setBalance(response.getData().getBalance());
                        RedEnvelopeTools.this.mainHandler.post(() -> {
                            RedEnvelopeTools.MultipleTask.this.listener.onSuccess(response.getData().getAmount(), response.getData().getBalance(), response.getData().getCoupon());
                        });
                    } else {
                        RedEnvelopeTools.this.mainHandler.post(() -> {
                            RedEnvelopeTools.MultipleTask.this.listener.onFailure(new RedEnvelopeException(response));
                        });
                    }
                } else {
                    RedEnvelopeTools.this.mainHandler.post(() -> {
                        listener.onFailure(new RedEnvelopeException("No doubling red envelopes found"));
                    });
                }
            } catch (Exception e) {
                RedEnvelopeTools.this.mainHandler.post(() -> {
                    RedEnvelopeTools.MultipleTask.this.listener.onFailure(e);
                });
            }

        }
    }

    /**
     * Opens the placement's claimed envelope. Code 0 stores the balance, clears state, reports and
     * records progress. Code -5 clears this placement's state and, for a known single-envelope
     * claim, queues a new claim before reporting failure. Other codes and exceptions are reported
     * as failures.
     */
    private class OpenTask implements Runnable {
        private final OpenRedEnvelopeListener listener;

        public OpenTask(OpenRedEnvelopeListener listener) {
            this.listener = listener;
        }

        public void run() {
            try {
                // Cleared before the request, whatever the outcome.
                ProgressStore.getInstance(RedEnvelopeTools.this.context).setOpenFlag(false);

                ApiResponse response = api.openRedEnvelope(placement);
                // Read after the request but before any clearing below, so both the first-bonus
                // check and the -5 retry see the claim that was being opened.
                OrderResult cachedResult = LocalConfigManager.getInstance().toolboxMap.get(RedEnvelopeTools.this.placement);
                if (response.getCode() == 0) {

                    // The returned balance is kept both on the instance and in LocalConfigManager.
                    RedEnvelopeTools.this.balance = response.getData().getBalance();
                    LocalConfigManager.getInstance().setBalance(response.getData().getBalance());

                    //新手大红包
                    if(cachedResult != null && cachedResult.getTotalNo() != null && cachedResult.getTotalNo() == 1){
                        //清理所有缓存
                        LocalConfigManager.getInstance().boolFlags.clear();
                        LocalConfigManager.getInstance().toolboxMap.clear();
                        // When the cached claim had totalNo 1, flags and cached claims for every
                        // placement are wiped just above, not only this one, before the
                        // first-bonus event fires.
                        GalnovioEvents.onFirstBonusOpen();

                    }

                    // Level comes from the parameters of this placement's last successful claim.
                    RequestParams params = placementInfos.get(placement);
                    Map<String, Object> data = new HashMap();
                    data.put("uid", LocalConfigManager.getInstance().getRewardUserId());
                    data.put("level", params.getLevel());
                    data.put("amount", response.getData().getAmount());
                    data.put("balance", response.getData().getBalance());
                    RedEnvelopeEvents.reportOpen(data);
                    // This per-placement reset also runs after the first-bonus wipe, leaving this
                    // placement with an explicit false flag and a null cache entry.
                    LocalConfigManager.getInstance().boolFlags.put(RedEnvelopeTools.this.placement, false);
                    LocalConfigManager.getInstance().toolboxMap.put(RedEnvelopeTools.this.placement, null);
                    ProgressStore.getInstance(RedEnvelopeTools.this.context).recordOpen(RedEnvelopeTools.this.placement);
                    ProgressStore.getInstance(RedEnvelopeTools.this.context).incrementOpenCount();
                    ProgressStore.getInstance(RedEnvelopeTools.this.context).resetPlacement(RedEnvelopeTools.this.placement);
                    ProgressStore.getInstance(RedEnvelopeTools.this.context).setHasPending(false);
                    ProgressStore.getInstance(RedEnvelopeTools.this.context).setOpened(true);
                    RedEnvelopeTools.this.mainHandler.post(() -> {
                        RedEnvelopeTools.OpenTask.this.listener.onSuccess(response.getData().getAmount(), response.getData().getBalance(), response.getData().getCoupon());
                    });
                } else if (response.getCode() == -5) {
                    LocalConfigManager.getInstance().boolFlags.put(RedEnvelopeTools.this.placement, false);
                    LocalConfigManager.getInstance().toolboxMap.put(RedEnvelopeTools.this.placement, null);
                    RequestParams params = placementInfos.get(placement);
                    // Fails at once unless the claim parameters are known and the cached claim
                    // held exactly one envelope. Otherwise it claims again with the stored level
                    // and _retry appended to the source, so home becomes home_retry. The new claim
                    // is queued on the same executor and runs after this task ends.
                    if(params == null || cachedResult == null || cachedResult.getEnvelopeCount() != 1){
                        RedEnvelopeTools.this.mainHandler.post(() -> {
                            RedEnvelopeTools.OpenTask.this.listener.onFailure(new RedEnvelopeException(response));
                        });
                    } else{
                        //再次申请
                        claimMultipleRedEnvelope(Integer.parseInt(params.getLevel()), params.getSource() + "_retry", new ClaimMultipleRedEnvelopeListener() {
                            // Whatever the retry's outcome, the open listener receives the
                            // original -5 response as a failure; the new claim only refreshes the
                            // placement's state.
                            @Override
                            public void onSuccess(boolean hasUnopenedRedEnvelope, int openAmount, int envelopeCount, boolean innerClaimed, int todayRemaining) {
                                RedEnvelopeTools.this.mainHandler.post(() -> {
                                    OpenTask.this.listener.onFailure(new RedEnvelopeException(response));
                                });

                            }

                            @Override
                            public void onFailure(Exception e) {
                                RedEnvelopeTools.this.mainHandler.post(() -> {
                                    OpenTask.this.listener.onFailure(new RedEnvelopeException(response));
                                });
                            }
                        });
                    }
                } else {
                    RedEnvelopeTools.this.mainHandler.post(() -> {
                        RedEnvelopeTools.OpenTask.this.listener.onFailure(new RedEnvelopeException(response));
                    });
                }
            } catch (Exception e) {
                RedEnvelopeTools.this.mainHandler.post(() -> {
                    RedEnvelopeTools.OpenTask.this.listener.onFailure(e);
                });
            }
        }
    }

    /**
     * Claims a reward by id through a newly built RedEnvelopeApi. A code 0 response without data
     * is treated as a failure.
     */
    public class ReceiveRewardTask implements Runnable {
        private final long rewardId;
        private final ReceiveRewardListener listener;

        ReceiveRewardTask(long rewardId, ReceiveRewardListener listener) {
            this.rewardId = rewardId;
            this.listener = listener;
        }

        public void run() {
            try {
                RedEnvelopeApi api = new RedEnvelopeApi(RedEnvelopeTools.this.context);
                ApiResponse response = api.receiveReward(this.rewardId);
                if (response.getCode() == 0) {
                    if (response.getData() != null) {
                        this.listener.onSuccess(response.getData().getAmount(), response.getData().getBalance());
                    } else {
                        this.listener.onFailure(new RedEnvelopeException("receive failed"));
                    }
                } else {
                    this.listener.onFailure(new RedEnvelopeException(response));
                }
            } catch (Exception e) {
                this.listener.onFailure(e);
            }

        }
    }

    /**
     * Fetches the withdrawal settings and logs the raw response before handing the results to the
     * listener on the main thread.
     */
    private class WithdrawalInfoTask implements Runnable {
        private final WithdrawalInfoListener listener;

        WithdrawalInfoTask(WithdrawalInfoListener listener) {
            this.listener = listener;
        }

        public void run() {
            try {
                ApiResponse response = api.getWithdrawalInfo();
                if (response.getCode() == 0) {
                    logger.log(response.toString());
                    // The returned balance is passed as the first callback argument and is also
                    // stored.
                    Integer balance = response.getData().getBalance();
                    Integer minimumWithdrawalAmount = response.getData().getMinWithdrawalAmount();
                    // The rule list is raw-typed and passed on without the per-item conversion the
                    // record tasks perform.
                    List withdrawalInfo = response.getData().getWithdrawalInfos();
                    LocalConfigManager.getInstance().setBalance(response.getData().getBalance());
                    RedEnvelopeTools.this.mainHandler.post(() -> {
                        RedEnvelopeTools.WithdrawalInfoTask.this.onSuccess(balance, minimumWithdrawalAmount, withdrawalInfo);
                    });
                } else {
                    RedEnvelopeTools.this.mainHandler.post(() -> {
                        RedEnvelopeTools.WithdrawalInfoTask.this.onFailure(response);
                    });
                }
            } catch (Exception e) {
                RedEnvelopeTools.this.mainHandler.post(() -> {
                    RedEnvelopeTools.WithdrawalInfoTask.this.onFailure(e);
                });
            }

        }

        private void onSuccess(Integer balance, Integer minimumWithdrawalAmount, List<WithdrawalInfo> withdrawalInfo) {
            this.listener.onSuccess(balance, minimumWithdrawalAmount, withdrawalInfo);
        }

        private void onFailure(Exception e) {
            this.listener.onFailure(e);
        }

        private void onFailure(ApiResponse response) {
            this.listener.onFailure(new RedEnvelopeException(response));
        }
    }
}
