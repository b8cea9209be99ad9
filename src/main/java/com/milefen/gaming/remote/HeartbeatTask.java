package com.milefen.gaming.remote;

import android.content.Context;

import com.google.gson.Gson;
import com.milefen.gaming.ApiConfig;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.model.SdkConfig;
import com.milefen.gaming.protocol.ConfigResponse;
import com.milefen.gaming.utils.DeviceUtils;
import com.milefen.gaming.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Fetches the server config every getHeartbeatInterval() seconds, hands each answer (null when
 * none came) to LocalConfigManager, and sends the queued events after each beat.
 */
public class HeartbeatTask implements Runnable {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private final Logger logger = new Logger(HeartbeatTask.class.getSimpleName());
    /**
     * 3-second connect and read timeouts keep one beat short; a timeout ends as a null response.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();
    private final Context context;
    private final EventSink eventSink;
    private HeartbeatListener listener;
    private boolean firstSuccessSent;

    public interface HeartbeatListener {
        void onHeartbeatSuccess(SdkConfig config);

        void onFirstHeartbeatSuccess();
    }

    public HeartbeatTask(Context context, EventQueue eventQueue, EventSink eventSink) {
        this.context = context;
        this.eventSink = eventSink;
    }

    public void setListener(HeartbeatListener listener) {
        this.listener = listener;
    }

    private ConfigResponse fetchConfig() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("key", GameSDK.getAppKey());
        body.put("channel", GameSDK.getChannel());
        body.put("deviceId", DeviceUtils.getDeviceId(context));
        body.put("uid", LocalConfigManager.getInstance().getRewardUserId());
        body.put("sessionId", SessionManager.getInstance().getSessionId(context));
        body.put("processId", ProcessIdManager.getInstance().getProcessId(context));
        body.put("sdkVersion", "2.3.9");
        Request request = new Request.Builder()
                .url(ApiConfig.baseUrl + "/v1/heartbeat?key=" + GameSDK.getAppKey())
                .post(RequestBody.create(JSON_MEDIA_TYPE, new Gson().toJson(body)))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            // A non-200 status or a missing body gives null, the same as a thrown error in beat.
            if (response.code() != 200 || response.body() == null) {
                logger.error("heartbeat failed, http status " + response.code());
                return null;
            }
            // A body that is not a ConfigResponse makes Gson throw; beat catches it and passes
            // null on.
            return new Gson().fromJson(response.body().string(), ConfigResponse.class);
        }
    }

    private void beat() {
        ConfigResponse response = null;
        try {
            response = fetchConfig();
        } catch (Exception e) {
            logger.error("heartbeat failed: " + e);
        }
        // Called with null too, so LocalConfigManager learns that a beat failed.
        LocalConfigManager.getInstance().handleConfigResponse(response);
        // The listener hears only answers with code 0 and data; failures never reach it.
        if (response != null && response.getCode() == 0 && response.getData() != null && listener != null) {
            // Per task: onFirstHeartbeatSuccess fires once, before the first onHeartbeatSuccess.
            if (!firstSuccessSent) {
                firstSuccessSent = true;
                listener.onFirstHeartbeatSuccess();
            }
            listener.onHeartbeatSuccess(new SdkConfig(response.getData().getServerTime()));
        }
    }

    @Override
    public void run() {
        // Runs until its thread is interrupted.
        while (!Thread.currentThread().isInterrupted()) {
            beat();
            // Flushes after every beat, whatever its outcome, so events left by failed posts are
            // tried again.
            eventSink.flush();
            try {
                // The interval is read anew each beat, so a new server value applies from the next
                // sleep; 60 seconds sleeps 60,000 ms.
                Thread.sleep(LocalConfigManager.getInstance().getHeartbeatInterval() * 1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
