package com.baidu.speech.core;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Settings of the native core's HTTP requests: extra headers, timeouts and the event data. */
public class BDSHttpRequestMaker {

    /** The event data sent with a recognition request, or null. */
    public static byte[] totalData;
    public static Map<String, String> postEventHeaders;
    public static Map<String, String> asrHeaders;

    /** The timeouts in ms that the core's requests use; 0 leaves the core's defaults. */
    static int sConnectTimeout;
    static int sTimeoutDuration;

    /** The event data as UTF-8 bytes, or null when it is not a JSON object. */
    public static byte[] getAllData(String dcsData) {
        try {
            // Parsed only as a check; the text itself is sent. "[1]" is valid JSON but not an
            // object, so it answers null.
            new JSONObject(dcsData);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
        // For example {"a":1} gives its 7 bytes.
        return dcsData.getBytes(StandardCharsets.UTF_8);
    }

    public static void setConnectTimeout(int timeoutMillis) {
        sConnectTimeout = timeoutMillis;
    }

    public static void setTimeoutDuration(int timeoutMillis) {
        sTimeoutDuration = timeoutMillis;
    }
}
