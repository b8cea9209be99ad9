/*
 * Sends leaderboard requests to a remote HTTP service through OkHttp and turns the replies into
 * ApiResponse objects. The three request methods each build a URL with query parameters from the
 * stored base URL. Each then hands that URL and a fresh RequestParams to sendRequest. sendRequest
 * stamps the app key and user id onto the params, appends the key to the URL and runs the call
 * synchronously on the calling thread. Score submission is a POST with a JSON body; the rank and
 * list lookups are GETs. Any reply other than HTTP 200 becomes a failure response rather than an
 * exception, while network errors surface as IOException.
 */
package com.milefen.gaming.toolbox.ranking;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.milefen.gaming.ApiConfig;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.toolbox.ApiResponse;
import com.milefen.gaming.toolbox.CommonResponseDataRank;
import com.milefen.gaming.toolbox.RequestParams;
import com.milefen.gaming.utils.Logger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;

public class RankingHttpClient {
    /**
     * Set once by the static block from ApiConfig.environment; the one-argument constructor uses
     * it as the base URL.
     */
    private static String DEFAULT_BASE_URL = null;
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private Logger logger = new Logger(RankingHttpClient.class.getSimpleName());
    /**
     * Connect and read each give up after three seconds, so a slow server surfaces as an
     * IOException from sendRequest instead of blocking the worker thread for long.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();
    /**
     * Pretty-printing only shapes the POST body and the debug log; responses are parsed with a
     * separate plain Gson.
     */
    private Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .create();
    private Context context;

    private final String baseUrl;
    private String appKey;
    /**
     * Copied into the request params only when positive; zero or a negative id leaves whatever
     * RequestParams already holds.
     */
    private int userId;


    /**
     * Passes no app key, so sendRequest keeps the params' own key; the user id is read from
     * LocalConfigManager once, at construction, and not refreshed later.
     */
    public RankingHttpClient(Context context) {
        this(context, DEFAULT_BASE_URL, null, LocalConfigManager.getInstance().getRewardUserId());
    }

    public RankingHttpClient(Context context,
                             String rankingBaseUrl,
                             String appKey,
                             int userId) {
        this.context = context;
        this.baseUrl = rankingBaseUrl;
        this.appKey = appKey;
        this.userId = userId;
    }

    static {

        // Only the Dev environment selects the plain-HTTP development host; every other
        // environment falls to the default HTTPS host.
        switch(ApiConfig.environment) {
            case Dev:
                DEFAULT_BASE_URL = "http://203.0.113.10:8072/v2/rank";
                break;
            default:
                DEFAULT_BASE_URL = "https://r.sdk.example/v2/rank";
                break;
        }
    }

    /**
     * Blocking call, so it must run off the Android main thread. It returns the parsed body for
     * HTTP 200, and for any other status an ApiResponse with code -100 whose message carries the
     * status, reason phrase and body.
     */
    private ApiResponse sendRequest(String path,
                                    RequestParams args,
                                    boolean shouldPost)
            throws IOException {
        if(this.appKey != null) {
            args.setKey(this.appKey);
        }
        if(this.userId > 0) {

            args.setUserId(this.userId);

        }

        // The key goes into the query string for GET and POST alike; every caller's path already
        // contains a '?', so the '&' extends that query.
        if (shouldPost) {
            path +="&key="+ args.getKey();
        } else {
            path +="&key="+ args.getKey();
        }



        final Request.Builder requestBuilder;
        if (shouldPost) {
            // For POST the whole RequestParams is serialized as the body, including the score,
            // ranking key and rank id that submitScore set.
            final String jsonString = gson.toJson(args);
            logger.debug("Request: %s, %s",  path, jsonString);
            final RequestBody body = RequestBody.create(JSON_MEDIA_TYPE,
                    jsonString);

            requestBuilder = new Request.Builder()
                    .url(path)
                    .post(body);
        } else {
            logger.debug("Request: %s",  path);
            requestBuilder = new Request.Builder()
                    .url(path)
                    .get();
        }
        Request request = requestBuilder.build();

        final Response response = this.httpClient.newCall(request).execute();
        final String responseBody;
        // A missing body is treated as empty text so the log line and the failure message below
        // can still be built.
        if (response.body() != null) {
            responseBody = response.body().string();
        } else
            responseBody = "";
        logger.debug("Response(raw): %s : %s",  response.code(), responseBody);
        ApiResponse apiResult;
        // Only an exact 200 is parsed; other 2xx codes take the failure branch. The TypeToken
        // passes the generic ApiResponse<CommonResponseDataRank> type so Gson deserializes the
        // data field with its element type.
        if (response.code() == 200) {
            final Type type = new TypeToken<ApiResponse<CommonResponseDataRank>>() {
            }.getType();
            final Gson gson = new Gson();
             apiResult = gson.fromJson(responseBody, type);
        } else {
            assert response.body() != null;
            String message = String.format(
                    "Response not success. code: %s; message: %s; body: %s",
                    response.code(),
                    response.message(),
                    responseBody);
            // Callers treat code 0 as success, so the -100 code makes HTTP failures reach them as
            // API errors carrying this message.
            apiResult = new ApiResponse(-100, "failure",message);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Response: %s", gson.toJson(apiResult));
        }
        return apiResult;
    }

    /**
     * Sends the score twice, as query parameters and as JSON fields; the query uses this client's
     * stored user id. For example, user 42 with score 900 gives "/score?userId=42&score=900&key="
     * followed by the key.
     */
    public ApiResponse submitScore(int score,String key,int rankId) throws IOException {
        final RequestParams params = new RequestParams(context);
        final String finalPath;
           // prepare() runs only on this POST path; the two GET helpers never call it.
           params.prepare();
           params.setScore(score);
           params.setRankingKey(key);
           params.setRankId(rankId);
           finalPath = baseUrl + "/score?userId="+userId+"&score="+score;

        return this.sendRequest(finalPath, params, true);
    }
    // 获取指定排行榜中用户排名
    ApiResponse fetchRanking(String rankingKey, int rankId, String date)
            throws IOException {
        final RequestParams params = new RequestParams(context);
        params.setRankingKey(rankingKey);
        params.setRankId(rankId);

            // The uid parameter comes from the new RequestParams, not from this client's userId
            // field.
            String  path = baseUrl + "/ranking?uid=" + params.getUid()+"&" +
                    "rk="+ rankingKey +"&" +
                    "ri="+rankId;
            // A null or empty date leaves the parameter out.
            if(StringUtils.isNotEmpty(date))
                path += "&date=" + date;
        return this.sendRequest(path, params, false);
    }

//获取排行榜用户列表
    public ApiResponse fetchRankList(String rankingKey, int rankId, String date)
            throws IOException {
        final RequestParams params = new RequestParams(context);

        // Unlike fetchRanking, this query names no user, only the ranking key, the rank id and the
        // optional date.
        String  path =
                baseUrl + "/list?" + "rk="+
                        rankingKey+ "&" +
                        "ri=" + rankId;

        if(StringUtils.isNotEmpty(date))
            path = path+ "&date=" + date;

        return this.sendRequest(path, params, false);
    }


}
