/*
 * Handles the reply to a configuration request. A non-empty JSON body is stamped with version
 * "1.2.0" and saved to shared preferences under a name built from the task's pid, and the server
 * is flagged so its next getConfig re-reads it. An empty body, a missing global context or
 * unparsable JSON leaves the stored config unchanged.
 */
package com.baidu.tts;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigResponseCallback extends BinaryHttpResponseHandler {

    private static final String TAG = "DynamicConfigurationServer";

    final ConfigRequestTask task;

    ConfigResponseCallback(ConfigRequestTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(int statusCode, Map headers, String contentType, byte[] body) {
        String response = new String(body);
        LoggerProxy.d(TAG, "statusCode: " + statusCode + " response: " + response);
        if (TextUtils.isEmpty(response)) { // 响应为空时什么都不做
            return;
        }
        Context context = TtsGlobalContext.getInstance().getContext();
        if (context == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Overwriting version lets the stored copy pass the "1.2.0" check in getConfig
            // whatever version the server sent, provided err_no is 0 or absent.
            jsonObject.put("version", "1.2.0");
            SharedPreferencesUtil.putString(context, SharedPreferencesUtil.getName("AndroidTTS", String.valueOf(task.pid)), "config_json", jsonObject.toString());
            task.server.configUpdated = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int statusCode, Map headers, String contentType, byte[] body, Throwable error) {
        LoggerProxy.d(TAG, "onFileure statusCode:" + statusCode);
    }
}
