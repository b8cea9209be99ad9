package com.milefen.gaming.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.milefen.gaming.ApiConfig;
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

/**
 * The account calls of the toolbox server. Each posts its RequestParams as JSON to a path under
 * ApiConfig.baseUrl and blocks, so it runs on a worker thread.
 */
public class ToolboxRequester {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final Logger logger = new Logger(ToolboxRequester.class.getSimpleName());
    /**
     * One client is shared by all calls; a 3-second connect or read timeout surfaces as an
     * IOException.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();
    private final Context context;

    public ToolboxRequester(Context context) {
        this.context = context;
    }

    /**
     * The share image, which a share also links to.
     */
    public static String getImgUrl() {
        // Built from ApiConfig.baseUrl each time, so it follows a changed base URL.
        return ApiConfig.baseUrl + "/v1/share/image.png";
    }

    /**
     * A status other than HTTP 200 becomes code -100. An array "data" is moved to "dataList".
     */
    static ApiResponse send(String path, RequestParams params) throws IOException {
        // Must run before toJson so deviceId, channel and timestamp are part of the body.
        params.prepare();
        Gson gson = new Gson();
        String json = gson.toJson(params);
        // key and uid go in the query string as well as the body; a null uid is written as
        // "uid=null".
        String url = ApiConfig.baseUrl + path + "?key=" + params.getKey() + "&uid=" + params.getUid();
        logger.debug("Request: %s, %s", url, json);
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON_MEDIA_TYPE, json)).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // The body is read before the status check so the failure message can include it.
            String body = response.body() != null ? response.body().string() : "";
            logger.debug("Response(raw): %s : %s", response.code(), body);
            if (response.code() != 200) {
                // Non-200 answers do not throw; callers must check the code instead of catching.
                return new ApiResponse(-100, "failure", String.format("Response not success. code: %s; body: %s", response.code(), body));
            }
            // Parsed as a raw Map only to look at data's shape; Gson reads its numbers as doubles,
            // so 5 is written back as 5.0 if the body is rebuilt.
            Map map = gson.fromJson(body, Map.class);
            if (map.get("data") instanceof List) {
                // The body is rebuilt only in this case; otherwise the original text is parsed
                // unchanged.
                map.put("dataList", map.remove("data"));
                body = gson.toJson(map);
            }
            return gson.fromJson(body, ApiResponse.class);
        }
    }

    /**
     * A null invite code leaves inviteCode out of the body.
     */
    public ApiResponse login(String promoInviteCode) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setInviteCode(promoInviteCode);
        return send("/v1/user/login", params);
    }

    public ApiResponse wxLogin(String code) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setCode(code);
        return send("/v1/user/wx/login", params);
    }

    public ApiResponse invite(int parentId) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setParentId(parentId);
        return send("/v1/user/invite", params);
    }

    public ApiResponse fetchParent() throws IOException {
        return send("/v1/user/parent", new RequestParams(context));
    }

    public ApiResponse storeGameData(Map gameData) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setGameData(gameData);
        return send("/v1/user/data/save", params);
    }

    public ApiResponse fetchGameData() throws IOException {
        return send("/v1/user/data/get", new RequestParams(context));
    }

    public Bitmap loadShareImage() throws IOException {
        Request request = new Request.Builder().url(getImgUrl()).get().build();
        try (Response response = httpClient.newCall(request).execute()) {
            byte[] bytes = response.body() != null ? response.body().bytes() : new byte[0];
            // A non-200 status or bytes that do not decode both end in the IOException below, so
            // the returned bitmap is never null.
            Bitmap bitmap = response.code() == 200 ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
            if (bitmap == null) {
                throw new IOException("no share image, http status " + response.code());
            }
            return bitmap;
        }
    }
}
