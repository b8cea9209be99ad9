/*
 * Sends one cached event as a UTF-8 JSON POST and wraps the outcome in an EventClient.HttpResult.
 * send() turns the HeaderKey map into request headers, makes a blocking call and returns the
 * status and body or the thrown error. run() lets the same work go to an executor, where the
 * result is dropped.
 */
package com.milefen.gaming.remote;

import com.milefen.gaming.event.CachedEvent;
import com.milefen.gaming.utils.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class EventPoster implements Runnable {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private Logger logger = new Logger(EventPoster.class.getSimpleName());
    private String endpoint;
    private CachedEvent payload;
    private Map<EventClient.HeaderKey, Object> headers;

    EventPoster(String endpoint, CachedEvent payload, Map<EventClient.HeaderKey, Object> headers) {
        this.endpoint = endpoint;
        this.payload = payload;
        this.headers = headers;
    }

    EventClient.HttpResult send() {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
        Headers.Builder headersBuilder = new Headers.Builder();
        if (headers != null) {
            for (Map.Entry<EventClient.HeaderKey, Object> header : headers.entrySet()) {
                // A null value becomes an empty header value rather than being skipped.
                headersBuilder.add(header.getKey().headerName(),
                        header.getValue() == null ? "" : header.getValue().toString());
            }
        }

        // From here on, this local headers object shadows the map field of the same name.
        Headers headers = headersBuilder.build();
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, payload.getBody());
        logger.debug("Request\nendpoint: %s\nheaders: %s\nbody: %s",
                endpoint, headers, payload.getBody());
        Request request = new Request.Builder()
                .url(endpoint)
                .post(requestBody)
                .headers(headers)
                .build();
        Response response;
        EventClient.HttpResult result;
        int statusCode = 0;
        String responseBody = "";
        try {
            // Blocks for up to three seconds to connect and three to read; any HTTP status,
            // including 4xx and 5xx, counts as success with a null error.
            response = httpClient.newCall(request).execute();
            statusCode = response.code();
            if (response.body() != null) {
                responseBody = response.body().string();
            }
            result = new EventClient.HttpResult(statusCode, responseBody, null);

        } catch (Throwable ex) {
            // statusCode is still 0 when execute() itself failed, but holds the real code when
            // only reading the body failed.
            result = new EventClient.HttpResult(statusCode, null, ex);
            logger.error(String.format("fail to send event, response http status code: %s", statusCode));
            logger.debug(ex);
        }
        return result;
    }

    @Override
    public void run() {
        send();
    }
}
