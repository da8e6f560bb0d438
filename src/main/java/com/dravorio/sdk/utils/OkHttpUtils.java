package com.dravorio.sdk.utils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpUtils {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final long DEFAULT_TIMEOUT = 10 * 1000L;

    /**
     * POST the json body, return the response body or null when the request failed
     */
    public static String syncPostRequest(String url, JSONObject json) {
        return syncPostRequest(url, json, DEFAULT_TIMEOUT);
    }

    public static String syncPostRequest(String url, JSONObject json, long timeoutMillis) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, json != null ? json.toString() : "{}"))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            }
            Logger.w("POST " + url + " failed, code=" + response.code());
        } catch (Exception e) {
            Logger.w("POST " + url + " failed, " + e);
        }
        return null;
    }

    public static JSONObject getPostJsonData(Map<String, Object> data) {
        JSONObject json = new JSONObject();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }
}
