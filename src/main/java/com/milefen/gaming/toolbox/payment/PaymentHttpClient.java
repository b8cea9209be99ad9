/*
 * Builds and sends the payment API requests with OkHttp and turns each JSON reply into an
 * ApiResponse. The four endpoint methods fill a RequestParams, then executeRequest attaches the
 * token and app id. It appends the params key to the query string, serializes the params as the
 * JSON body, and runs the call synchronously on the caller's thread. Gson parses HTTP 200 replies
 * and moves a numeric data field into intData; any other status becomes a response built locally
 * with code -100.
 */
package com.milefen.gaming.toolbox.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.milefen.gaming.ApiConfig;
import com.milefen.gaming.toolbox.ApiResponse;
import com.milefen.gaming.toolbox.CommonResponseDataProduct;
import com.milefen.gaming.toolbox.NetworkLog;
import com.milefen.gaming.toolbox.RequestParams;
import com.milefen.gaming.utils.Logger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PaymentHttpClient {

    private static String apiBaseUrl;
    static {
        // Chosen once at class load: the Dev environment gets its own server and every other
        // environment gets the default one.
        switch (ApiConfig.environment) {
            case Dev:
                apiBaseUrl = "http://203.0.113.10:8070";
                break;
            default:
                apiBaseUrl = "https://r.sdk.example/";
        }
    }
    private Logger logger = new Logger(NetworkLog.class.getSimpleName());

    // OkHttpClient for making requests.
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();

    // Gson instance for serializing/deserializing objects.
    private Gson gson = new GsonBuilder().setPrettyPrinting().create();

    // The only supported media type when making http requests.
    private static final MediaType jsonMediaType =
            MediaType.get("application/json; charset=utf-8");

    // base url.
    private final String baseUrl;
    /**
     * Added to every request when non-null; the one-argument constructor leaves it null.
     */
    private String token;
    /**
     * Sent only when greater than zero, so the 0 set by the one-argument constructor adds nothing.
     */
    private int appId;
    private Context context;

    public PaymentHttpClient(Context context) {
        this(context, apiBaseUrl, null, 0);
    }

    public PaymentHttpClient(Context context, String baseUrl, String token, int appId) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.token = token;
        this.appId = appId;
    }

    private ApiResponse sendRequest(String url, RequestParams params, boolean usePost) throws IOException {
        // Never signs; usePost selects a POST with a JSON body or a GET.
        return executeRequest(url, params, false, usePost);
    }

    private ApiResponse executeRequest(String url, RequestParams params, boolean sign, boolean usePost)
            throws IOException {
        // If there is a token attached, include it in the request.
        if (token != null) {
            params.setToken(token);
        }

        // Attach the app id when one is set.
        if (appId > 0) {
            params.setAppId(appId);
        }

        // Sign the request parameters when asked.
        if (sign) {
            params.sign();
        }

        String reqUrl;
        // The key goes into the query string: a URL that already has a query, such as
        // queryOrder's, gets "&key=", and any other URL gets "?key=".
        if (url.contains("?")) {
            reqUrl = url + "&key=" + params.getKey();
        } else {
            reqUrl = url + "?key=" + params.getKey();
        }
        // The params are serialized even for GET, where the body is built and logged but not sent.
        String postBody = gson.toJson(params);
        RequestBody body = RequestBody.create(jsonMediaType, postBody);

        Request request;
        if (usePost) {
            request = new Request.Builder()
                    .url(reqUrl)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(reqUrl)
                    .get()
                    .build();
        }

        logger.log("Request: %s, %s", reqUrl, postBody);

        ApiResponse apiResponse;
        // execute blocks the calling thread for up to the 3-second connect and read timeouts and
        // throws IOException on network errors, so callers run it on worker threads.
        Response response = httpClient
                .newCall(request)
                .execute();

        String rawResponse;
        if (response.body() != null) {
            // string() consumes the body, so the text is kept here and reused for logging and
            // parsing.
            rawResponse = response.body().string();
        } else {
            rawResponse = "";
        }
        logger.log("Response(raw): %s : %s", response.code(), rawResponse);

        if (response.code() == 200) {

            @SuppressWarnings("unchecked")
            Map<String,Object> map = new Gson().fromJson(rawResponse, Map.class);

            if (map.containsKey("data") && (map.get("data") instanceof Double)) {

                // Numeric data is moved to the intData field.
                int intData = (int)Double.parseDouble(""+map.get("data"));
                map.put("intData", intData);
                map.remove("data");

                String json = new Gson().toJson(map);
                apiResponse = new Gson().fromJson(json, ApiResponse.class);
            } else {
                // Non-numeric data is parsed with CommonResponseDataProduct as the data type.
                Type responseType = new TypeToken<ApiResponse< CommonResponseDataProduct>>(){}.getType();
                apiResponse = new Gson().fromJson(rawResponse, responseType);
            }
        } else {
            assert response.body() != null;
            // Code -100 is non-zero, so PaymentClient and PayTools report this as a failure; the
            // message keeps the status, reason and raw body.
            apiResponse = new ApiResponse<>(-100, "failure",
                    String.format("Response not success. code: %s; message: %s; body: %s", response.code(), response.message(), rawResponse));
        }

        if (logger.isDebugEnabled()) {
            logger.log("Response: %s", gson.toJson(apiResponse));
        }

        return apiResponse;
    }

    ApiResponse fetchProductList() throws IOException {
        String url = baseUrl + "/v1/item/list";
        return sendRequest(url, new RequestParams(context), false);
    }

    ApiResponse createOrder(Integer productId, String payChannel) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setProductId(productId);
        params.setPayChannel(payChannel);

        // use it for debug only
        if (ApiConfig.environment == ApiConfig.Environment.Dev) {
            // Applied only in the Dev environment; other environments send no client IP.
            params.setClientIp("192.168.106.205");
        }

        String url = baseUrl + "/b";
        // The only request sent as POST.
        return sendRequest(url, params, true);
    }

    ApiResponse<Integer> checkWechatOrder(String orderNo) throws IOException {
        // The order number is concatenated into the query without encoding, and
        // CheckNativeOrderTask reads the reply's intData.
        String url = baseUrl + "/b/wx/check?id=" + orderNo;
        return sendRequest(url, new RequestParams(context), false);
    }

    ApiResponse queryOrder(String orderNo) throws IOException {
        RequestParams params = new RequestParams(context);

        // The URL already has a query, so executeRequest appends the key with "&".
        String url = baseUrl + "/b/check?orderNo=" + orderNo;
        return sendRequest(url, params, false);
    }

}
