/*
 * Sends two kinds of blocking HTTP POST and reports their results through an IHttpCallback on the
 * calling thread. requestSwitch posts a JSON string to the switch URL. postAudio sends a binary
 * body made of a 4-byte little-endian JSON length, the JSON bytes, then the raw audio. Each
 * request adds an sn query parameter and uses a fresh connection. The two URLs are static and can
 * be replaced through synchronized setters.
 */
package com.baidu.speech.upload;

import android.text.TextUtils;

import com.baidu.speech.utils.CFun;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.UUID;

import org.json.JSONObject;

public class AudioUploader {
    private final static String TAG = AudioUploader.class.getSimpleName();

    /**
     * Timeouts in milliseconds, applied to both connecting and reading on every request.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    private static String URL = "https://audio-upload.example/slp/gather";

    private static String SWITCH_URL = "https://audio-upload.example/v2_slp/gather/switch";

    /**
     * Every request URL is the base URL plus this suffix plus an sn.
     */
    private static final String URL_SUFFIX = "?sn=";

    private final static String UPLOAD_TYPE = "all_mic_ori";

    private final static String UPLOAD_TYPE_AEC = "aec_mic_ori";

    private final static String UPLOAD_TYPE_MIC_INFO = "mic_info";

    public final static int TYPE_REQUEST_SWITCH = 1;
    public final static int TYPE_REQUEST_DATA = 2;

    /**
     * Holds the in-flight upload connection so cancel() can close it; postData clears it when it
     * finishes.
     */
    private HttpURLConnection dataConnection;

    private IHttpCallback mCallback = null;

    public AudioUploader( IHttpCallback callback) {
        mCallback = callback;
    }

    /**
     * Sends nothing, and so calls no callback, when the sn is empty, the JSON is null or the audio
     * is null or empty.
     */
    public void postAudio(String uploadSn, JSONObject jsonParams, byte[] audioData) {
        if (TextUtils.isEmpty(uploadSn) || jsonParams == null || audioData == null || audioData.length == 0) {
            return;
        }
        String param = jsonParams.toString();
        LogUtil.d(TAG, "postAudio upload param = " + param + ", audio len = " + audioData.length);
        // The length counts encoded bytes, not characters. A 120-byte JSON with 176128 audio bytes
        // gives a 176252-byte body starting with 78 00 00 00.
        int paramLength = param.getBytes().length;
        byte[] body = param.getBytes();
        byte[] length = CFun.intToByteArray(paramLength, ByteOrder.LITTLE_ENDIAN);
        body = Util.concat(length, body);
        body = Util.concat(body, audioData);
        if (body != null) {
            // The response is only logged here; the outcome reaches the manager through the
            // callback inside postData.
            String response = postData(body, uploadSn);
            if (!TextUtils.isEmpty(response)) {
                LogUtil.d(TAG, "postAudio response = " + response + ", uploadSn = " + uploadSn);
            } else {
                LogUtil.e(TAG, "postAudio response is empty");
            }
        }
    }

    /**
     * Uses a fresh random UUID as sn. The callback fires only on HTTP 200; any other code or an
     * exception leaves it uncalled.
     */
    public void requestSwitch(String params) {
        BufferedReader reader = null;
        StringBuilder result = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            String sn = UUID.randomUUID().toString();
            URL url = new URL(getSwitchUrl() + URL_SUFFIX + sn);
            LogUtil.d(TAG, "requestSwitch, url: " + url + " params: " + params);
            conn = createUrlConnect(url);
            conn.connect();
            conn.getOutputStream().write(params.getBytes());
            conn.getOutputStream().flush();
            conn.getOutputStream().close();

            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                LogUtil.i(TAG, "response result = " + result);
                if (mCallback != null) {
                    mCallback.onHttpCallback(TYPE_REQUEST_SWITCH, responseCode, result.toString());
                }
            } else {
                LogUtil.e(TAG, "error response code = " + responseCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            Util.closeSlient(reader);
        }
    }

    /**
     * Any earlier data connection is cancelled first. The callback gets every HTTP status, with an
     * empty body unless 200, but is skipped when an exception is thrown. The return value is the
     * body text, empty on failure.
     */
    private String postData(byte[] data, String sn) {
        cancel();
        dataConnection = null;
        BufferedReader reader = null;
        StringBuilder result = new StringBuilder();
        long beginTime = System.currentTimeMillis();
        try {
            URL url = new URL(getUrl() + URL_SUFFIX + sn);
            LogUtil.d(TAG, "postData url: " + url + ", data length: " + data.length);
            dataConnection = createUrlConnect(url);
            dataConnection.connect();
            dataConnection.getOutputStream().write(data);
            dataConnection.getOutputStream().flush();
            dataConnection.getOutputStream().close();

            int responseCode = dataConnection.getResponseCode();
            if (responseCode == 200) {
                reader = new BufferedReader(new InputStreamReader(dataConnection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                LogUtil.d(TAG, "postData response result = " + result);
            } else {
                LogUtil.e(TAG, "postData response error code = " + responseCode);
            }
            if (mCallback != null) {
                mCallback.onHttpCallback(TYPE_REQUEST_DATA, responseCode, result.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            LogUtil.v(TAG, "postData end post " + sn + ", time = " + (System.currentTimeMillis() - beginTime) + ", data length = " + data.length);
            if (dataConnection != null) {
                dataConnection.disconnect();
                dataConnection = null;
            }
            Util.closeSlient(reader);
        }
        return result.toString();
    }

    /**
     * Each close runs in its own try, so a failure in one step does not stop the later steps.
     */
    public void cancel() {
        LogUtil.d(TAG, "cancel post dataConnection: " + dataConnection);
        if (dataConnection == null) {
            return;
        }
        try {
            OutputStream outputStream = dataConnection.getOutputStream();
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            InputStream inputStream = dataConnection.getInputStream();
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            dataConnection.disconnect();
            dataConnection = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, "cancel post end");
    }

    /**
     * Every request is a POST with output and input enabled, caching off and an octet-stream
     * content type, including the JSON switch request.
     */
    private HttpURLConnection createUrlConnect(URL url) throws Exception {
        HttpURLConnection connect = (HttpURLConnection) url.openConnection();
        connect.setRequestMethod("POST");
        connect.setDoOutput(true);
        connect.setDoInput(true);
        connect.setUseCaches(false);
        connect.setRequestProperty("Content-Type", "application/octet-stream");
        connect.setConnectTimeout(CONNECT_TIMEOUT);
        connect.setReadTimeout(READ_TIMEOUT);
        return connect;
    }

    private byte[] combineAudioBytes(byte type, int length, byte[] data) {
        byte[] result = new byte[1];
        result[0] = type;
        result = Util.concat(result, CFun.intToByteArray(length, ByteOrder.LITTLE_ENDIAN));
        return Util.concat(result, data);
    }

    /**
     * Getters and setters share the class lock, so a new URL is seen by the next request built on
     * any thread.
     */
    public static synchronized void setUrl(String URL) {
        AudioUploader.URL = URL;
    }

    public static synchronized String getUrl() {
        return AudioUploader.URL;
    }

    /**
     * Also passes the URL to SwitchRequest, so both classes post switch requests to the same
     * address.
     */
    public static synchronized void setSwitchUrl(String URL) {
        AudioUploader.SWITCH_URL = URL;
        SwitchRequest.getInstance().setSwitchUrl(URL);
    }

    public static synchronized String getSwitchUrl() {
        return AudioUploader.SWITCH_URL;
    }
}
