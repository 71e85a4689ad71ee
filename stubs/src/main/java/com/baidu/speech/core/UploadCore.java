package com.baidu.speech.core;

import android.content.Context;

import com.baidu.speech.SpeechConstant;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the native upload core ("UploadCore"). uploader.start posts the JSON it is given
 * (name, pid, the words) to its url, on a thread of its own, and reports an UPLOAD.callback whose
 * cb.upload.result.string is the server's answer, or {"error":2,"sub_error":2001,"desc":…} when
 * the server can't be reached or doesn't answer 200 OK. uploader.cancel stops the uploads under
 * way; they report nothing.
 */
public class UploadCore extends CoreStandIn {

    private final Set<HttpURLConnection> mUploads = ConcurrentHashMap.newKeySet();

    public UploadCore(Context context) {
        super(context);
    }

    @Override
    protected void handle(String name, BDSMessage message) {
        if (SpeechConstant.UPLOADER_START.equals(name)) {
            final JSONObject params = params(message);
            new Thread(() -> upload(params), "UploadCore-upload").start();
        } else if (SpeechConstant.UPLOADER_CANCEL.equals(name)) {
            for (HttpURLConnection upload : mUploads) {
                mUploads.remove(upload);
                upload.disconnect();
            }
        }
    }

    private void upload(JSONObject params) {
        HttpURLConnection connection = null;
        String result;
        try {
            connection = (HttpURLConnection) new URL(params.optString(SpeechConstant.UPLOADER_URL)).openConnection();
            mUploads.add(connection);
            connection.setConnectTimeout(BDSHttpRequestMaker.sConnectTimeout > 0 ? BDSHttpRequestMaker.sConnectTimeout : 5000);
            connection.setReadTimeout(BDSHttpRequestMaker.sTimeoutDuration > 0 ? BDSHttpRequestMaker.sTimeoutDuration : 20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            result = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            try {
                result = new JSONObject().put("error", ASRCore.ERROR_NETWORK / 1000).put("sub_error", ASRCore.ERROR_NETWORK)
                        .put("desc", "Network connection failed: " + e).toString();
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        if (connection == null || mUploads.remove(connection)) {
            final String answer = result;
            later(() -> report(SpeechConstant.UPLOAD_CALLBACK_NAME, null, SpeechConstant.CALLBACK_UPLOAD_RESULT, answer));
        }
    }
}
