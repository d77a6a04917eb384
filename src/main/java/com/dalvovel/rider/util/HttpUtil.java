/*
 * Static HTTP helpers that share open, which sets 10-second connect and read timeouts and the
 * X-Access-Token header. getAudioList GETs getAudioListUrl with xAccessToken and returns the body,
 * and uploadLocation POSTs one point to URL with the token given. Both catch every exception, so a
 * caller gets "" or a log line, never a throw; the static addresses must be set before either
 * call.
 */
package com.dalvovel.rider.util;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Calls to the rider backend: the audio list and the location upload.
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";

    /** Token saved by beginKeepAliveService, sent as X-Access-Token. */
    public static String xAccessToken;
    /** Address of the audio list. */
    public static String getAudioListUrl;
    /** Address of the location upload, set by the services from "commonUrl". */
    public static String URL;

    /**
     * 查询音频文件列表. Returns the body of a 200 answer, or "" when the request fails.
     */
    public static String getAudioList() {
        try {
            HttpURLConnection connection = open(getAudioListUrl, xAccessToken);
            try {
                // Any status other than 200 yields "", just as an exception while connecting or
                // reading does, including a null or malformed address.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "查询音频文件列表失败：" + connection.getResponseCode());
                    return "";
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks until -1, so the body is complete whatever its length; it
                // is decoded as UTF-8 whatever charset the response declares.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // The finally disconnects on every path, including the early return for a non-200
                // status.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "查询音频文件列表失败", e);
            return "";
        }
    }

    /**
     * 上传位置 to URL as {"latitude":…,"longitude":…}. A failure is logged.
     */
    public static void uploadLocation(String token, double latitude, double longitude) {
        try {
            JSONObject location = new JSONObject();
            location.put("latitude", latitude);
            location.put("longitude", longitude);
            HttpURLConnection connection = open(URL, token);
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // The body is written and its stream closed before getResponseCode, which sends
                // the request and waits for the answer; the status is only logged.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(location.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
                Log.i(TAG, "上传位置：" + connection.getResponseCode());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "上传位置失败", e);
        }
    }

    private static HttpURLConnection open(String address, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("X-Access-Token", token);
        return connection;
    }
}
