/*
 * Runs mission work for the app through one shared instance: reporting a completed task, fetching
 * completed missions, and multiplying the last reward. Network calls run on a single worker
 * thread, and their results are posted back to the main looper through the handler, so listeners
 * hear results on the main thread. A successful report stores the new balance, remembers the
 * multiple id that multiple later needs, and sends tracking events. It may also log in again when
 * the stored login date is not today, and it lowers the task's remaining count before notifying
 * the listener.
 */
package com.milefen.gaming.toolbox.mission;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.event.TrackingEvent;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.toolbox.RedEnvelopeConfig;
import com.milefen.gaming.toolbox.RedEnvelopeTools;
import com.milefen.gaming.toolbox.Toolbox;
import com.milefen.gaming.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class MissionTools {

    private static final Logger logger = new Logger(MissionTools.class.getSimpleName());

    public interface DailyListener {

        /**
         * balance carries the balance returned by the report, or the one a successful re-login
         * reports.
         */
        void onDailySuccess(int value, int balance);

        // Mission task failure callback
        void onFailure(Exception exception);
    }

    public interface MissionMultipleListener {

        void onMultipleSuccess(int value, int balance);

        void onFailure(Exception exception);
    }

    public interface GetCompletedMissionsListener {

        void onSuccess(List<MissionCompletedModel> task);

        void onFailure(Exception exception);
    }

    private final MissionApi api;

    private static MissionTools instance;

    /**
     * Posted through the handler by completeMission, so it runs on the main thread.
     */
    private static void failInvalidTaskKey(DailyListener listener) {
        listener.onFailure(new MissionException("please use correct taskKey"));
    }

    private final Context context;

    private final Handler handler;

    /**
     * The pool has one worker and an unbounded queue, so requests run one at a time in the order
     * submitted and are not rejected for lack of queue space.
     */
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();

    private ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, taskQueue);

    /**
     * Synchronized so that concurrent first calls create a single instance; later calls ignore
     * their context argument.
     */
    public static synchronized MissionTools getInstance(Context context) {
        if (instance == null) {
            instance = new MissionTools(context);
        }
        return instance;
    }

    /**
     * -1 means no report has yet supplied a multiple id; each successful daily report overwrites
     * it from the worker thread.
     */
    private int pendingMultipleId = -1;

    public void completeMission(String taskKey, DailyListener listener) {
        Map tasks = LocalConfigManager.getInstance().getMissionTask().getTasks();
        // Keys are checked against the locally stored mission config before any network work is
        // queued.
        if (tasks.containsKey(taskKey)) {
            // The task value comes from an untyped Map, so it is written back to JSON and parsed
            // as MissionProgress to get typed stage and ti values.
            String taskStr = new Gson().toJson(tasks.get(taskKey));
            MissionProgress progress = new Gson().fromJson(taskStr, MissionProgress.class);
            executor.execute(new DailyTask(taskKey, progress.getStage(), progress.getTi(), listener));
        } else {
            // An unknown key still answers asynchronously on the main thread, like the network
            // path.
            handler.post(() -> failInvalidTaskKey(listener));
        }
    }

    public void getCompletedMissions(GetCompletedMissionsListener listener) {
        executor.execute(new CompletedMissions(listener));
    }

    private MissionTools(Context context) {
        this.context = context;
        this.api = new MissionApi(context);
        this.handler = new Handler(context.getMainLooper());
    }

    public List<MissionConfig> getMissionList() {
        return LocalConfigManager.getInstance().getMissionTask().getMissions();
    }

    /**
     * Unlike the other entry points, the no-id failure is delivered synchronously on the caller's
     * thread.
     */
    public void multiple(MissionMultipleListener listener) {
        if (pendingMultipleId == -1) {
            listener.onFailure(new MissionException("can not multiple, you must complete a multiple task first"));
        } else {
            RedEnvelopeTools.create(context, "inner_use")
                    .multipleRedEnvelope((long) pendingMultipleId, new RedEnvelopeTools.MultipleRedEnvelopeListener() {
                        @Override
                        public void onSuccess(Integer value, Integer balance, Map<String, Integer> coupon) {
                            // The returned balance replaces the stored one before the listener
                            // hears of it.
                            LocalConfigManager.getInstance().setBalance(balance);
                            listener.onMultipleSuccess(value, balance);
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            listener.onFailure(exception);
                        }
                    });
        }
    }

    private class DailyTask implements Runnable {

        private final DailyListener listener;

        private final int ti;

        private final String taskKey;
        private final int stage;

        DailyTask(String taskKey, int stage, int ti, DailyListener listener) {
            this.listener = listener;
            this.stage = stage;
            this.ti = ti;
            this.taskKey = taskKey;
        }

        private void notifySuccess(int value, int balance) {
            listener.onDailySuccess(value, balance);
        }

        private void failWithServerMessage(MissionResponse response) {
            // Used when the server answers code 0 but puts a message in data; that message becomes
            // the exception text.
            listener.onFailure(new MissionException(response.getData().getMessage()));
        }

        private void failWithError(Exception exception) {
            listener.onFailure(exception);
        }

        private void failWithResponse(MissionResponse response) {
            // Covers any non-zero code, including the -100 that MissionApi builds for non-200 HTTP
            // replies.
            listener.onFailure(new MissionException(response));
        }

        @Override
        public void run() {

            try {
                // Read before reporting so a zero balance can mark the very first bonus once the
                // report succeeds.
                int balanceBefore = LocalConfigManager.getInstance().getBalance();
                // Blocks this worker thread until the report returns or times out.
                MissionResponse response = api.reportProgress(stage, ti);
                // With a null listener the report is still sent, but the balance, multiple id,
                // events and mission count are all left untouched.
                if (listener != null) {
                    if (response.getCode() == 0) {

                        // Success needs both code 0 and an empty message in data.
                        if (StringUtils.isEmpty(response.getData().getMessage())) {
                            final int value = response.getData().getValue();
                            // The new balance is read from the data's version field.
                            final int balance = response.getData().getVersion();

                            MissionTools.this.pendingMultipleId = response.getData().getMultipleId();
                            LocalConfigManager.getInstance().setBalance(balance);


                            // A balance of 0 before this report means no bonus had been recorded
                            // yet.
                            if (balanceBefore == 0) {
                                GalnovioEvents.onFirstBonusOpen();
                            }

                            Map<String, Object> params = new HashMap();
                            if (taskKey != null) {
                                params.put("key", taskKey);
                            }


                            GalnovioEvents.sendInnerEvent(TrackingEvent.EventType.MissionComplete, params);
                            // When the stored login date is not today, the app logs in again
                            // before notifying the listener; otherwise it notifies directly.
                            if (!LocalConfigManager.getInstance().getTodayDate().equals(LocalConfigManager.getInstance().getUserLoginDate())) {
                                Toolbox.getInstance(context).login(
                                        LocalConfigManager.getInstance().getExtraInfo(),
                                        new Toolbox.LoginListener() {

                                            @Override
                                            public void onSuccess(boolean payStatus, int redAmount, RedEnvelopeConfig config) {
                                                // The task's count is lowered whether or not the
                                                // login succeeds, so one report lowers it once on
                                                // every path.
                                                LocalConfigManager.getInstance().reduceMissionCount(taskKey);
                                                handler.post(() -> notifySuccessAfterLogin(value, redAmount));
                                            }

                                            @Override
                                            public void onFailure(Exception exception) {
                                                Log.e("GalnovioSDK", "onFailure: relogin " + exception);

                                                LocalConfigManager.getInstance().reduceMissionCount(taskKey);
                                                // On login failure the balance of the report is
                                                // passed instead of the login's.
                                                handler.post(() -> notifySuccessAfterRelogin(value, balance));
                                            }

                                            private void notifySuccessAfterLogin(int value, int redAmount) {
                                                listener.onDailySuccess(value, redAmount);
                                            }

                                            private void notifySuccessAfterRelogin(int value, int balance) {
                                                listener.onDailySuccess(value, balance);
                                            }
                                        });
                            } else {

                                // Same-day path: the count is lowered, then the report's own
                                // balance is passed on.
                                LocalConfigManager.getInstance().reduceMissionCount(taskKey);
                                handler.post(() -> notifySuccess(value, balance));
                            }

                        } else {
                            handler.post(() -> failWithServerMessage(response));
                        }
                    } else {
                        handler.post(() -> failWithResponse(response));
                    }
                }
            } catch (Exception exception) {
                if (listener != null) {
                    handler.post(() -> failWithError(exception));
                }
                exception.printStackTrace();
            }

        }
    }

    private class CompletedMissions implements Runnable {

        private final GetCompletedMissionsListener listener;

        CompletedMissions(GetCompletedMissionsListener listener) {
            this.listener = listener;
        }

        private void failWithResponse(MissionResponse response) {
            listener.onFailure(new MissionException(response));
        }

        private void failWithError(Exception exception) {
            listener.onFailure(exception);
        }

        private void succeed(List<MissionCompletedModel> task) {
            listener.onSuccess(task);
        }

        @Override
        public void run() {
            try {
                // Blocks this worker thread on the GET request; the single-thread pool keeps it
                // from overlapping a daily report.
                MissionResponse response = api.fetchCompleted();
                if (response.getCode() == 0) {
                    //noinspection unchecked
                    List<Map> rawList = (List<Map>) response.getDataList();

                    List<MissionCompletedModel> result = new ArrayList<>();
                    Gson gson = new Gson();
                    // Each element is an untyped Map, so it is round-tripped through JSON to get a
                    // MissionCompletedModel.
                    for (Map map : rawList) {
                        result.add(gson.fromJson(gson.toJson(map), MissionCompletedModel.class));
                    }

                    handler.post(() -> succeed(result));
                } else {
                    handler.post(() -> failWithResponse(response));
                }
            } catch (Exception exception) {
                // Any failure, network or parsing, is passed to the listener on the main thread.
                handler.post(() -> failWithError(exception));
            }
        }
    }
}
