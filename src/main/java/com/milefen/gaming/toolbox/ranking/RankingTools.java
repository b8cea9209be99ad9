/*
 * Front end for the game's leaderboards, mapping each ranking key to a locally configured task and
 * caching best scores and ranks in LocalConfigManager. Each public request method first looks up
 * the task by key to get its rank id, and an unknown key fails at once on the caller's thread.
 * Otherwise it queues a Runnable on a single worker thread. That Runnable calls RankingHttpClient
 * and posts its result to the listener through mainHandler. Tasks of type 1 are cached as all-time
 * history, and every other type as today's data. A separate pending reward, set through
 * setUnclaimedData, is claimed through RedEnvelopeTools.
 */
package com.milefen.gaming.toolbox.ranking;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.event.TrackingEvent;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.toolbox.ApiResponse;
import com.milefen.gaming.toolbox.CommonResponseDataRank;
import com.milefen.gaming.toolbox.LocalTask;
import com.milefen.gaming.toolbox.OrderResult;
import com.milefen.gaming.toolbox.RedEnvelopeTools;
import com.milefen.gaming.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RankingTools {

    private static final Logger LOGGER = new Logger(RankingTools.class.getSimpleName());
    /**
     * Process-wide singleton created by the first getInstance call.
     */
    private static RankingTools instance;
    /**
     * Context from the first getInstance call; receiveReward passes it to RedEnvelopeTools.
     */
    private static Context appContext;
    /**
     * Unbounded, so queued tasks are never rejected for lack of room.
     */
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    private final RankingHttpClient api;
    /**
     * Pending reward, where null means nothing to claim; set by setUnclaimedData and cleared by
     * the claim success callback.
     */
    private UnclaimedReward unclaimedData;
    private final Handler mainHandler;
    /**
     * One core and one maximum thread, so ranking requests run one at a time in submission order.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, workQueue);

    private RankingTools(Context context) {
        api = new RankingHttpClient(context);
        // Listener callbacks are posted to the context's main looper.
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * The best score ever, which type 1 tasks keep; getMaxScoreWithKey uses it for them.
     */
    private int getHistoryScore(String key){

        return LocalConfigManager.getInstance().getHistoryScore(key);

    }

    /**
     * Caches the rank for the first task with this key, as history for type 1 and as today's rank
     * otherwise; an unknown key caches nothing.
     */
    private void saveRanking(int rank,String key){

        for (LocalTask localTask: LocalConfigManager.getInstance().getLocalTasks()) {

            if(key.equals(localTask.getRankingKey())){

             if(localTask.getType() == 1)
              LocalConfigManager.getInstance().saveHistoryRanking(rank,key);
             else
                 LocalConfigManager.getInstance().saveTodayRanking(rank,key);

             break;
            }
        }

    }

    /**
     * Reports a claim attempt made while no reward is pending.
     */
    private static void notifyReceiveFailed(RedEnvelopeTools.ReceiveRewardListener listener) {
        listener.onFailure(new RankingException("receive failed"));
    }

    /**
     * Returns true for any task not of type 1. For type 1 it returns true only when the score
     * beats the stored history best: with a best of 500, 501 passes and 500 does not. An unknown
     * key or any exception gives false, and MarkScoreTask then skips the upload.
     */
    private boolean isScoreUpdatable(String key,int score){

        boolean success = false;
        try {

            for (LocalTask localTask: LocalConfigManager.getInstance().getLocalTasks()) {

                if(key.equals(localTask.getRankingKey()))
                {  success = true;
                    return  (localTask.getType() != 1) || (score > getHistoryScore(key));
                }

            }


            // Reached only when no task matched, because a match returns from inside the loop.
            if(!success) Log.e("gamesdk RankingTools","rankingKey: " + key + " don't exist");

        }catch (Exception e){
         Log.e("gamesdk RankingTools","error: " + e);
        }
        return false;
    }



    /**
     * Today's best score, the counterpart of getHistoryScore for tasks whose type is not 1.
     */
    private int getTodayScore(String key){

        return LocalConfigManager.getInstance().getTodayScore(key);

    }

    /**
     * Applies the same type split as saveRanking to scores; MarkScoreTask calls it only after the
     * server accepts a score.
     */
    private void saveScore(int score,String key){

        for (LocalTask localTask: LocalConfigManager.getInstance().getLocalTasks()) {

            if(key.equals(localTask.getRankingKey())){

                if(localTask.getType() == 1)
                    LocalConfigManager.getInstance().saveHistoryScore(score,key);
                else
                    LocalConfigManager.getInstance().saveTodayScore(score,key);

                break;
            }
        }

    }

    /**
     * Not synchronized, and once the instance exists any context passed on later calls is ignored.
     */
    public static RankingTools getInstance(Context context) {
        if (instance == null) {
            instance = new RankingTools(context);
            appContext = context;
        }
        return instance;
    }
    //---是否可以领取奖励-
    public boolean canReceiveReward() {
        // True only when a reward exists, its amount is positive and its end time is still ahead.
        return unclaimedData != null
                && unclaimedData.getAmount() > 0
                && getRewardEndTimestamp() > System.currentTimeMillis();
    }
    //获取奖励描述-
    public String getDesc() {
        return unclaimedData == null ? "" : unclaimedData.getDesc();
    }
    //@Deprecated 获得某一类排行榜的最高成绩
    @Deprecated
    public int getMaxScoreWithKey(String key) {
        // Returns 0 when the key is unknown or the lookup throws; otherwise it returns the cached
        // history or today's best, by task type.
        boolean success = false;
        int score = 0 ;
        try {

            for (LocalTask localTask: LocalConfigManager.getInstance().getLocalTasks()) {

                if(key.equals(localTask.getRankingKey()))
                {  success = true;

                      if(localTask.getType() == 1)
                        score = getHistoryScore(key);
                      else
                          score =  getTodayScore(key);


                    break;
                }

            }


            if(!success) Log.e("gamesdk RankingTools","getMaxScoreWithKey: " + key + " don't exist");

        }catch (Exception e){
            e.printStackTrace();
        }
        return score;
    }

    public void getRankingAndScoreWithKey(String key, GetRankingListener listener) {
        getRankingAndScoreWithKey(key, null, listener);
    }
//获得某一类排行榜的用户本人的排名和最高成绩
    public void getRankingAndScoreWithKey(String key, String date, GetRankingListener listener) {
        // Resolves the rank id locally, and 0 doubles as not found, so a task configured with rank
        // id 0 is rejected like a missing key. That failure reaches the listener synchronously on
        // the caller's thread; the success path reaches it later through GetRankingTask.
        int rankId = 0;
        try {

            for (LocalTask localTask: LocalConfigManager.getInstance().getLocalTasks()) {

                if(key.equals(localTask.getRankingKey()))
                {
                    rankId =  localTask.getRankId();
                    break;
                }


            }


        }catch (Exception e){
         e.printStackTrace();
        }

        if (rankId == 0) {
            Log.e("gamesdk RankingTools", "getRankingAndScoreWithKey: " + key + ": 请传正确的key");
            listener.onFailure(new RankingException("请传正确的key"));
        } else {
            executor.execute(new GetRankingTask(key, rankId, date, listener));
        }
    }

    public void getRankingList(String key, RankListListener listener) {
        getRankingList(key, null, listener);
    }
//获得某一类排行榜的用户列表
    public void getRankingList(String key,String date, RankListListener listener) {

        // This lookup has no try/catch, so an exception from reading the task list reaches the
        // caller directly.
        int rankId = 0;
        for (LocalTask localTask: LocalConfigManager.getInstance().getLocalTasks()) {

            if(key.equals(localTask.getRankingKey()))
            {
                rankId =  localTask.getRankId();
                break;
            }

        }



        if (rankId == 0) {
            listener.onFailure(new RankingException("请传正确的key"));
        } else {
            executor.execute(new RankListTask(key, rankId, date, listener));
        }
    }

  @Deprecated  //@Deprecated 获得某一类排行的排名
    public int getRankingWithKey(String key) {

        // Returns -1 for an unknown key, otherwise the rank that saveRanking last cached;
        // MarkScoreTask also reads it when it skips an upload.
        boolean success = false;
        int ranking = -1 ;

        for (LocalTask localTask: LocalConfigManager.getInstance().getLocalTasks()) {

            if(key.equals(localTask.getRankingKey()))
            {  success = true;

                if(localTask.getType() == 1)
                    ranking = LocalConfigManager.getInstance().getHistoryRanking(key);
                else
                    ranking =  LocalConfigManager.getInstance().getTodayRanking(key);

                break;
            }

        }


        if(!success) Log.e("gamesdk RankingTools","getRankingWithKey: " + key + " don't exist");

        return ranking;
    }
//---获取当前奖励金额
    public int getRewardAmount() {
        return unclaimedData == null ? 0 : unclaimedData.getAmount();
    }
//---获取领奖截止时间-
    public long getRewardEndTimestamp() {
        // With no reward it returns a time ten seconds in the past, so the end-time check in
        // canReceiveReward fails.
        return unclaimedData == null ? System.currentTimeMillis() - 10000 : unclaimedData.getEndTimestamp();
    }
//---获取排行榜奖励信息列表
    public List<RankingRewardInfo> getRewardInfoList(String key) {

        // Checks the task key for null before comparing. It returns the task's own list, or a new
        // empty list when no task matches or the task's list is null.
        List<RankingRewardInfo> list = null;
        for (LocalTask localTask: LocalConfigManager.getInstance().getLocalTasks()) {

            if(localTask.getRankingKey() != null && localTask.getRankingKey().equals(key)) {
                list = localTask.getRewardInfoList();
                break;
            }

        }
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

//--领取奖励
    public void receiveReward(RedEnvelopeTools.ReceiveRewardListener listener) {

        // The reward is captured in a local so the callback refers to this claim even if
        // setUnclaimedData replaces the field before it returns.
        if (unclaimedData != null) {
            UnclaimedReward reward = unclaimedData;
            RedEnvelopeTools.create(appContext, "inner_use").receiveReward(reward.getRewardId(), new RedEnvelopeTools.ReceiveRewardListener() {
                @Override
                public void onFailure(Exception error) {
                    mainHandler.post(() -> listener.onFailure(error));
                }

                @Override
                public void onSuccess(int amount, int balance) {
                    HashMap<String, Object> event = new HashMap<>();
                    // Reads the description of the reward this call claimed, and clears
                    // unclaimedData only while it still holds that reward.
                    event.put("desc", reward.getDesc());
                    GalnovioEvents.sendInnerEvent(TrackingEvent.EventType.ReceiveRankingReward, event);
                    if (unclaimedData == reward) {
                        unclaimedData = null;
                    }
                    mainHandler.post(() -> listener.onSuccess(amount, balance));
                }
            });
        } else {
            // The no-reward failure is posted as well, so each outcome of this method reaches the
            // listener through the main thread.
            mainHandler.post(() -> notifyReceiveFailed(listener));
        }
    }
    //--设置没有领取奖励的值
    public void setUnclaimedData(UnclaimedReward unclaimedData) {
        // Stamps the start time when the reward is set; passing null clears any pending reward.
        this.unclaimedData = unclaimedData;
        if (null != this.unclaimedData) {
            this.unclaimedData.setStartTimestamp(System.currentTimeMillis());
        }
    }
//---提交成绩数据
    public void submitScore(int score, String key,MarkScoreListener listener) {
        // Same key-to-rank-id lookup as the query methods; an unknown key fails synchronously,
        // otherwise MarkScoreTask runs on the worker thread.
        int rankId = 0;
        try {

            for (LocalTask localTask: LocalConfigManager.getInstance().getLocalTasks()) {

                if(key.equals(localTask.getRankingKey()))
                {
                    rankId =  localTask.getRankId();
                    break;
                }

            }


        }catch (Exception e){
            e.printStackTrace();
        }

        if (rankId == 0) {
            Log.e("gamesdk RankingTools", "submitScore: " + key + ": 请传正确的key");
            listener.onFailure(new RankingException("请传正确的key"));
        } else {
            executor.execute(new MarkScoreTask(score,key,rankId, listener));
        }
    }
//----提交成绩
    public interface MarkScoreListener {
        /**
         * On the normal paths onSuccess is posted first and onUpdateTheList second, carrying the
         * rank or -1 when no rank is known.
         */
        void onSuccess();

        void onUpdateTheList(int rank,String rankingKey);

        void onFailure(Exception error);
    }
//---获取个人排名数据
    public interface GetRankingListener {
        /**
         * When the server returns no data, rank and score arrive as 0.
         */
        void onSuccess(int rank, int score);

        void onFailure(Exception error);
    }

    /**
     * rank is the caller's 1-based position in the list, or -1 when the caller is not in it.
     */
    public interface RankListListener {
        void onSuccess(int rank, List<RankingUserInfo> list);

        void onFailure(Exception error);
    }
//获取排行榜数据
    private class RankListTask implements Runnable {
        //排行榜的key
        private final String key;
        private final int rankId;
        private final String date;
        private RankListListener listener;

        RankListTask(String key, int rankId, String date, RankListListener listener) {
            this.key = key;
            this.rankId = rankId;
            this.listener = listener;
            this.date = date;
        }

        private void notifySuccess(int rank, List<RankingUserInfo> userInfos) {
            this.listener.onSuccess(rank, userInfos);
        }

        private void notifyApiError(ApiResponse response) {
            this.listener.onFailure(new RankingException(response));
        }


        private void notifyFailure(Exception error) {
            this.listener.onFailure(error);
        }

        @Override
        public void run() {
            try {
                final ApiResponse response = api.fetchRankList(key, rankId, date);
                // Code 0 is success; any other code is turned into a RankingException built from
                // the response.
                if (response.getCode() == 0) {
                    List<CommonResponseDataRank> list = response.getData().getRankList();
                    int rank = -1;
                    List<RankingUserInfo> lists = new ArrayList<>();
                    int rewardUserId = LocalConfigManager.getInstance().getRewardUserId();
                    if (list != null) {
                        for (CommonResponseDataRank commonResponseDataRank : list) {
                            // The entry whose userId equals the locally stored reward user id is
                            // the caller. Its nickname is replaced with the label "我", and its
                            // position becomes the 1-based rank, so index 2 gives rank 3.
                            if (commonResponseDataRank.getUserId() == rewardUserId) {
                                rank = list.indexOf(commonResponseDataRank) + 1;
                                commonResponseDataRank.setNickname("我");
                            }
                            lists.add(new RankingUserInfo(commonResponseDataRank));
                        }
                    }

                    // Only a found rank is cached, but the list is delivered either way.
                    if(rank>0){

                        saveRanking(rank,key);
                    }

                        int finalRank = rank;
                        mainHandler.post(() -> notifySuccess(finalRank, lists));

                        } else {
                            mainHandler.post(() -> notifyApiError(response));
                        }

            } catch (final Exception ex) {
                mainHandler.post(() -> notifyFailure(ex));
            }

        }
    }
//保存成绩并更新榜单
    private class MarkScoreTask implements Runnable {

        private final int score;
        private final int rankId;
        private final MarkScoreListener listener;
        private final String key;

        MarkScoreTask(int score,String rankingKey, int rankId, MarkScoreListener listener) {
            this.score = score;
            this.key   = rankingKey;
            this.rankId = rankId;
            this.listener = listener;
        }

        private void refreshList(int rank) {
            this.listener.onUpdateTheList(rank,this.key);
        }

        private void notifyApiError(ApiResponse response) {
            this.listener.onFailure(new RankingException(response));
        }

        private void refreshListAfterSave(int rank) {
            this.listener.onUpdateTheList(rank,this.key);
        }

        @Override
        public void run() {

            try {

                // A score that does not beat the stored best, or whose key is unknown, is not
                // sent. The listener still gets onSuccess, followed by the cached rank from
                // getRankingWithKey.
                if(!isScoreUpdatable(key,score)){
                    if (null != listener) {
                        mainHandler.post(listener::onSuccess);
                        final int rank = getRankingWithKey(key);
                        mainHandler.post(()->refreshList(rank));
                        return;
                    } else {
                        return;
                    }
                    }


                // Blocking network call on the worker thread. The response is only examined when a
                // listener exists, so with a null listener the local best score is never updated.
                final ApiResponse response = api.submitScore(score,key, rankId);
                if (null != listener) {
                    if (response.getCode() == 0) {
                        saveScore(score,key);
                        mainHandler.post(listener::onSuccess);
                        // A non-positive server ranking is normalized to -1, so 0 becomes -1, and
                        // only positive ranks are cached.
                        final int rank = response.getData().getRanking() > 0 ? response.getData().getRanking() : -1;
                        if (rank > 0) {

                            saveRanking(rank,key);
                        }
                        mainHandler.post(() -> refreshListAfterSave(rank));
                    } else {
                        mainHandler.post(() -> notifyApiError(response));
                    }
                }
            } catch (final Exception error) {
                if (null != listener) {
                    listener.onFailure(error);
                }
                error.printStackTrace();
            }
        }
    }
//---获取个人榜单信息
    private class GetRankingTask implements Runnable {
        //排行榜的key
        private final String key;
        private final int rankId;
        private final GetRankingListener listener;
        private final String date;

        GetRankingTask(String key, int rankId, String date, GetRankingListener listener) {
            this.key = key;
            this.listener = listener;
            this.rankId = rankId;
            this.date = date;
        }

        private void notifySuccess(int rank, int score) {
            this.listener.onSuccess(rank, score);
        }

        private void notifyApiError(ApiResponse response) {
            this.listener.onFailure(new RankingException(response));
        }

        private void notifyFailure(Exception error) {
            this.listener.onFailure(error);
        }

        @Override
        public void run() {
            // With no listener nothing is fetched at all.
            if (null != listener) {
                try {
                    final ApiResponse response = api.fetchRanking( key , rankId, date);
                    if (response.getCode() == 0) {
                        int ranking = 0;
                        int score = 0;
                        OrderResult orderResult = response.getData();
                        // A null data object still counts as success and is reported as rank 0,
                        // score 0.
                        if (orderResult != null) {
                            ranking = response.getData().getRanking();
                            score = response.getData().getScore();
                        }
                        final int finalRank = ranking;
                        final int finalScore = score;
                        mainHandler.post(() -> notifySuccess(finalRank, finalScore));
                    } else {
                        mainHandler.post(() -> notifyApiError(response));
                    }
                } catch (final Exception ex) {
                    mainHandler.post(() -> notifyFailure(ex));
                }
            }
        }
    }
}
