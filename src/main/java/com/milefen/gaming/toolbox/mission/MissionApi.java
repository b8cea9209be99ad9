/*
 * Sends mission requests over HTTP with OkHttp and turns each reply into a MissionResponse.
 * fetchCompleted and reportProgress each build a MissionRequest and pass it to send. send applies
 * any key and stage overrides, builds a query string from the request key and the reward user id,
 * and runs the call synchronously on the calling thread. A 200 reply is parsed from JSON, any
 * other status becomes a locally built failure response, and network errors reach callers as
 * IOException.
 */
package com.milefen.gaming.toolbox.mission;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milefen.gaming.ApiConfig;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.utils.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MissionApi {

    /**
     * Connect and read both time out after 3 seconds, and a timeout surfaces from send as an
     * IOException.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();

    private Logger logger = new Logger(MissionApi.class.getSimpleName());

    private Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private static String baseUrl;

    static {

        // Resolved once when the class loads: the Dev environment gets its own base URL and every
        // other value falls to the default.
        switch (ApiConfig.environment) {
            case Dev:
                baseUrl = "http://203.0.113.10:8070/v1/task";
                break;
            default:
                baseUrl = "https://r.sdk.example/v1/task";
        }

    }

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private final String endpoint;

    private String key;

    private int stage;

    private Context context;

    public MissionApi(Context context) {
        this(context, baseUrl);
    }

    public MissionApi(Context context, String endpoint) {
        this(context, endpoint, null, 0);
    }

    /* package */ MissionApi(Context context, String endpoint, String key, int stage) {
        // A null key and a stage of 0 mean send leaves the request's own values alone, which is
        // what both public constructors pass.
        this.endpoint = endpoint;
        this.context = context;
        this.stage = stage;
        this.key = key;
    }

    private MissionResponse send(String path, MissionRequest request, boolean prepare, boolean isPost) throws IOException {
        if (key != null) {
            request.setKey(key);
        }

        // Only a positive stage overrides, and it replaces the days value reportProgress set, so
        // an instance built with stage 3 reports stage 3 whatever days is.
        if (stage > 0) {
            request.setStageValue(Integer.valueOf(stage));
        }

        if (prepare) {
            request.prepare();
        }
        String url = path + "?key=" + request.getKey() + "&uid=" + LocalConfigManager.getInstance().getRewardUserId() + "&appkey=" + request.getKey() ;
        Request req;
        if (isPost) {
            String json = gson.toJson(request);
            logger.debug("Request: %s, %s", url, json);
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
            req = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            logger.debug("Request: %s, %s", url, json);
        } else {
            logger.debug("Request: %s", url);
            req = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            logger.debug("Request: %s", url);
        }


        Response response = client.newCall(req).execute();


        String bodyText = response.body() != null ? response.body().string() : "";


        logger.debug("Response(raw): %s : %s", response.code(), bodyText);

        MissionResponse resp;

        if (response.code() == 200) {

            // A JSON array under "data" is moved to "dataList" and "data" is nulled, so object
            // data and list data land in separate MissionResponse fields;
            // {"code":0,"data":[{...}]} becomes {"code":0,"data":null,"dataList":[{...}]} before
            // the final parse.
            Map map = new Gson().fromJson(bodyText, Map.class);
            if (map.containsKey("data") && map.get("data") instanceof List) {
                map.put("dataList", map.get("data"));
                map.put("data", null);
                bodyText = new Gson().toJson(map);
            }
            resp = new Gson().fromJson(bodyText, MissionResponse.class);

        } else {
            // Non-200 replies skip the parser; code -100 lets callers treat them like any non-zero
            // server code, keeping the HTTP status, message and body in the text.
            resp = new MissionResponse(-100,
                    "failure",
                    String.format("Response not success. code: %s; message: %s; body: %s", response.code(), response.message(), bodyText));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Response: %s", gson.toJson(resp));
        }

        return resp;
    }

    /* package */ MissionResponse fetchCompleted() throws IOException {
        // Sent as GET without prepare, so only the query string reaches the server.
        MissionRequest request = new MissionRequest(context);
        return send(endpoint + "/complete", request, false, false);
    }


    /* package */ MissionResponse reportProgress(int days, int total) throws IOException {
        // days goes into the stage field and total into ti, and the whole request is posted as
        // pretty-printed JSON after prepare.
        MissionRequest request = new MissionRequest(context);
        request.setStage(days);
        request.setTi(total);
        return send(endpoint + "/report", request, true, true);
    }
}
