/*
 * Builds, merges and reads org.json objects for the speech code, catching parse and put errors so
 * callers get a fallback, an empty object or null instead of an exception. Every merge overload
 * ends in mergeJsonObj(JSONObject, JSONObject), which writes the second object's keys into the
 * first in place, so a base object passed in is changed. The gen* methods assemble a request
 * envelope of authorization, device id, timestamp, version and an event with a header and an
 * optional payload, writing every field through safePut. The parse*, get* and check helpers read
 * single values out of JSON text or arrays, with a caller-supplied default where one is offered.
 */
package com.baidu.speech.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：Json工具类
 */

public class JsonUtil {

    public static final String TAG = JsonUtil.class.getSimpleName();

    /**
     * Turns a non-empty map into a JSONObject and merges it through the JSONObject overload, so
     * baseParams itself gains the map's keys; a null or empty map leaves the base alone and yields
     * its text, or an empty string when the base is null.
     */
    public static String mergeJsonStr(JSONObject baseParams, Map<String, Object> paramsMap) {
        JSONObject jsonParams;
        if (paramsMap != null && paramsMap.size() != 0) {
            jsonParams = new JSONObject(paramsMap);
            LogUtil.d(TAG, "mergeJsonStr map to json: " + jsonParams);
            return mergeJsonStr(baseParams, jsonParams);
        }
        return baseParams == null ? "" : baseParams.toString();
    }

    /**
     * Parses baseParams into a fresh object and copies jsonParams over it, so neither argument is
     * changed; for base {"a":1} and json {"a":2,"b":3} the result is {"a":2,"b":3}. With both
     * inputs empty the result is {}, and with only one present that one is returned as text.
     */
    public static String mergeJsonStr(String baseParams, JSONObject jsonParams) {
        if(TextUtils.isEmpty(baseParams) && jsonParams == null) {
            return new JSONObject().toString();
        }
        if(TextUtils.isEmpty(baseParams)) {
            return jsonParams.toString();
        }
        if(jsonParams == null) {
            return baseParams;
        }
        JSONObject baseJsonObj = new JSONObject();
        try {
            // If the base text is not valid JSON it is dropped and the result holds only the keys
            // of jsonParams.
            baseJsonObj = new JSONObject(baseParams);
        } catch (Exception e) {
            LogUtil.e(TAG, "mergeJsonStr, json error: " + e.getMessage());
        }
        return mergeJsonObj(baseJsonObj, jsonParams).toString();
    }

    /**
     * Delegates to mergeJsonObj, so baseParams is modified, and two nulls give {}.
     */
    public static String mergeJsonStr(JSONObject baseParams, JSONObject jsonParams) {
        return mergeJsonObj(baseParams, jsonParams).toString();
    }

    /**
     * Empty or invalid strJson parses to null, so the call then returns baseParams unchanged, or a
     * new empty object when that is null too.
     */
    public static JSONObject mergeJsonStr(JSONObject baseParams, String strJson) {
        return mergeJsonObj(baseParams, parseFromStr(strJson));
    }

    /**
     * Object-returning counterpart of the map overload: a null or empty map returns baseParams as
     * is, replacing only a null base with a new empty object.
     */
    public static JSONObject mergeJsonObj(JSONObject baseParams, Map<String, Object> paramsMap) {
        if (paramsMap != null && paramsMap.size() != 0) {
            JSONObject jsonParams = new JSONObject(paramsMap);
            LogUtil.d(TAG, "mergeJsonObj map to json: " + jsonParams);
            return mergeJsonObj(baseParams, jsonParams);
        }
        return baseParams == null ? new JSONObject() : baseParams;
    }

    /**
     * Returns one of its arguments rather than a copy: when one side is null the other instance
     * comes back, otherwise baseParams is filled in place and returned.
     */
    public static JSONObject mergeJsonObj(JSONObject baseParams, JSONObject jsonParams) {
        if (baseParams == null && jsonParams == null) {
            return new JSONObject();
        }
        if (baseParams == null) {
            return jsonParams;
        }
        if (jsonParams == null) {
            return baseParams;
        }

        try {
            // Each key of jsonParams overwrites the same key in baseParams, and keys found only in
            // baseParams survive; if put throws, the loop stops and the keys already copied stay.
            Iterator<String> it = jsonParams.keys();
            while (it.hasNext()) {
                String key = String.valueOf(it.next());
                Object value = jsonParams.opt(key);
                baseParams.put(key, value);
            }
        } catch (JSONException e) {
            LogUtil.printVoiceLog(TAG, e);
        }

        return baseParams;
    }

    /**
     * Never returns null: empty or unparsable text gives a new empty object.
     */
    public static JSONObject toJSON(String params) {
        JSONObject jsonParams = new JSONObject();
        if(TextUtils.isEmpty(params)) {
            return jsonParams;
        }
        try {
            jsonParams = new JSONObject(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonParams;
    }


    /**
     * The fallback is returned only for empty input or text that fails to parse; once parsing
     * succeeds, optJSONArray gives null when the key is missing or not an array.
     */
    public static JSONArray getArrFromJsonStr(String jsonStr, String key, JSONArray fallback) {
        JSONArray ret = fallback;
        if (TextUtils.isEmpty(jsonStr) || TextUtils.isEmpty(key)) {
            return ret;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            ret = jsonObject.optJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * A missing key also yields fallback here, because optString receives it as the default value.
     */
    public static String getStrFromStr(String jsonStr, String key, String fallback) {
        String ret = fallback;
        if (TextUtils.isEmpty(jsonStr) || TextUtils.isEmpty(key)) {
            return ret;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            ret = jsonObject.optString(key, fallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * A null array, an index out of range or an element that is not an object all end in the
     * catch, so fallback is returned.
     */
    public static JSONObject getItemFromArray(JSONArray array, int index, JSONObject fallback) {
        JSONObject object = fallback;
        try {
            object = array.getJSONObject(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Skipping null values matters because org.json's put with null removes the key; here an
     * existing mapping is left as it was. The same object is returned so calls can be chained, and
     * a failed put is only logged.
     */
    public static JSONObject safePut(JSONObject jsonObj, String name, Object value) {
        if (jsonObj == null || TextUtils.isEmpty(name) || value == null) {
            return jsonObj;
        }
        try {
            jsonObj.put(name, value);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "safePut error: " + e.getMessage());
        }
        return jsonObj;
    }

    /**
     * Returns null for empty or invalid text, which checkAsrParams tests for.
     */
    public static JSONObject parseFromStr(String strJson) {
        return parseFromStr(strJson, null);
    }

    /**
     * On empty or invalid text the fallback instance itself is returned, not a copy.
     */
    public static JSONObject parseFromStr(String strJson, JSONObject fallback) {
        JSONObject objJson = fallback;
        if(TextUtils.isEmpty(strJson)) {
            return objJson;
        }
        try {
            objJson = new JSONObject(strJson);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }
        return objJson;
    }

    /**
     * The check is bypassed entirely when the log level is above INFO and always passes for the
     * asr.log and asr.exit callbacks; otherwise params must be a JSON object holding both sn and
     * snIndex, so {"sn":"x","snIndex":1} passes while {"sn":"x"} fails and is logged.
     */
    public static boolean checkAsrParams(String name, String params) {
        if(LogUtil.getLogLevel() > Log.INFO) {
            return true;
        }
        if ("asr.log".equals(name) ||
                "asr.exit".equals(name)) {
            return true;
        }
        if (TextUtils.isEmpty(params)) {
            LogUtil.f(TAG, "params is null, callback name: " + name);
            return false;
        }
        JSONObject jsonObj = parseFromStr(params);
        if (jsonObj == null) {
            return false;
        }
        if (jsonObj.has("sn") && jsonObj.has("snIndex")) {
            return true;
        }
        LogUtil.f(TAG, "params is error, callback name: " + name+", params: " + params);
        return false;
    }

    /**
     * Returns null unless both ids are non-empty. Builds a TextInput event with a header and no
     * payload, reusing one random UUID as both messageId and dialogRequestId so the two always
     * match.
     */
    public static String genAsrPam(String deviceId, String bdvsid, JSONObject exJson) {
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(bdvsid)) {
            return null;
        }
        String uuid = UUID.randomUUID().toString();

        JSONObject header = new JSONObject();
        safePut(header, "namespace", "bdvs.capability.text_input");
        safePut(header, "name", "TextInput");
        safePut(header, "messageId", uuid);
        safePut(header, "dialogRequestId", uuid);

        JSONObject event = new JSONObject();
        safePut(event, "header", header);

        JSONObject authorJson = new JSONObject();
        safePut(authorJson, "bdvsid", bdvsid);

        JSONObject root = new JSONObject();
        safePut(root, "authorization", authorJson);
        safePut(root, "bdvs-device-id", deviceId);
        // Wall-clock milliseconds taken when the envelope is built.
        safePut(root, "timestamp", System.currentTimeMillis());
        safePut(root, "bdvs-version", "4.8.3.289");
        safePut(root, "event", event);
        // extensions-param is added only when exJson is given.
        if (exJson != null) {
            safePut(root, "extensions-param", exJson);
        }
        return root.toString();
    }

    /**
     * Same envelope as genAsrPam, but queryText is also required and goes into the payload as
     * cueWord; the header carries only a fresh messageId, with no dialogRequestId.
     */
    public static String genEventUploadData(String deviceId, String bdvsid, String queryText, JSONObject exJson) {
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(bdvsid) || TextUtils.isEmpty(queryText)) {
            return null;
        }

        JSONObject header = new JSONObject();
        safePut(header, "namespace", "bdvs.capability.screen");
        safePut(header, "name", "HintClicked");
        safePut(header, "messageId", UUID.randomUUID().toString());

        JSONObject payload = new JSONObject();
        safePut(payload, "cueWord", queryText);

        JSONObject event = new JSONObject();
        safePut(event, "header", header);
        safePut(event, "payload", payload);

        JSONObject authorJson = new JSONObject();
        safePut(authorJson, "bdvsid", bdvsid);

        JSONObject root = new JSONObject();
        safePut(root, "authorization", authorJson);
        safePut(root, "bdvs-version", "4.8.3.289");
        safePut(root, "bdvs-device-id", deviceId);
        safePut(root, "timestamp", System.currentTimeMillis());
        safePut(root, "event", event);
        if (exJson != null) {
            safePut(root, "extensions-param", exJson);
        }

        return root.toString();
    }

    /**
     * Differs from genEventUploadData only in the header namespace and name and in storing
     * queryText under prologue.
     */
    public static String genEventSessionStartData(String deviceId, String bdvsid, String queryText, JSONObject exJson) {
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(bdvsid) || TextUtils.isEmpty(queryText)) {
            return null;
        }

        JSONObject header = new JSONObject();
        safePut(header, "namespace", "bdvs.capability.asr_controller");
        safePut(header, "name", "SessionStart");
        safePut(header, "messageId", UUID.randomUUID().toString());

        JSONObject payload = new JSONObject();
        safePut(payload, "prologue", queryText);

        JSONObject event = new JSONObject();
        safePut(event, "header", header);
        safePut(event, "payload", payload);

        JSONObject authorJson = new JSONObject();
        safePut(authorJson, "bdvsid", bdvsid);

        JSONObject root = new JSONObject();
        safePut(root, "authorization", authorJson);
        safePut(root, "bdvs-version", "4.8.3.289");
        safePut(root, "bdvs-device-id", deviceId);
        safePut(root, "timestamp", System.currentTimeMillis());
        safePut(root, "event", event);
        if (exJson != null) {
            safePut(root, "extensions-param", exJson);
        }

        return root.toString();
    }

    /**
     * Identical to genEventSessionStartData except that the header name is SessionEnd.
     */
    public static String genEventSessionEndData(String deviceId, String bdvsid, String queryText, JSONObject exJson) {
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(bdvsid) || TextUtils.isEmpty(queryText)) {
            return null;
        }

        JSONObject header = new JSONObject();
        safePut(header, "namespace", "bdvs.capability.asr_controller");
        safePut(header, "name", "SessionEnd");
        safePut(header, "messageId", UUID.randomUUID().toString());

        JSONObject payload = new JSONObject();
        safePut(payload, "prologue", queryText);

        JSONObject event = new JSONObject();
        safePut(event, "header", header);
        safePut(event, "payload", payload);

        JSONObject authorJson = new JSONObject();
        safePut(authorJson, "bdvsid", bdvsid);

        JSONObject root = new JSONObject();
        safePut(root, "authorization", authorJson);
        safePut(root, "bdvs-version", "4.8.3.289");
        safePut(root, "bdvs-device-id", deviceId);
        safePut(root, "timestamp", System.currentTimeMillis());
        safePut(root, "event", event);
        if (exJson != null) {
            safePut(root, "extensions-param", exJson);
        }

        return root.toString();
    }


    /**
     * 跳过前12字节的头部，解析其后的JSON，取第一个directive的payload.extension
     * @param data
     * @return
     */
    public static String parseBdvsExtension(byte[] data) {
        if(data!=null) {
            if(data.length > 12) {
                // Copies everything after the 12-byte header, so a 20-byte input leaves 8 bytes of
                // JSON text; inputs of 12 bytes or fewer skip parsing and return an empty string.
                byte[] thirdData = new byte[data.length - 12];
                System.arraycopy(data, 12, thirdData, 0, thirdData.length);

                // Decoded with the platform default charset.
                String thirdDataStr = new String(thirdData);
                LogUtil.i(TAG, "thirdDataStr: " + thirdDataStr);
                JSONObject thirdDataJson;
                try {
                    // Text that is not JSON, a missing key or an empty directives array throws
                    // here and is logged, making the method return an empty string.
                    thirdDataJson = new JSONObject(thirdDataStr);
                    JSONArray directivesArray = thirdDataJson.getJSONArray("directives");
                    JSONObject firstDirective = directivesArray.getJSONObject(0);
                    return firstDirective.getJSONObject("payload").getString("extension");
                } catch (Exception e) {
                    LogUtil.e(TAG,"parseBdvsExtension Exception: " + e.getMessage());
                }
            }
        }
        return "";
    }

    /**
     * 从origin_result.other_params中提取stream_cfd_cur_result
     * 返回-1：输入为空；-3：无origin_result；-2：无stream_cfd_cur_result
     *
     * @param jsonStr
     * @return
     */
    public static int parseStreamCfdResult(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return -1;
        }
        // Invalid top-level text falls back to an empty object, so it ends as -3 rather than
        // failing.
        JSONObject jsonObject = JsonUtil.parseFromStr(jsonStr, new JSONObject());
        LogUtil.i(TAG, "parseStreamCfdResult: " + jsonObject);

        JSONObject originResult = jsonObject.optJSONObject("origin_result");
        if(originResult != null) {
            // other_params holds JSON encoded as a string, so it is parsed a second time; when it
            // is absent optString gives an empty string, the parse falls back to an empty object
            // and the result is -2. For
            // {"origin_result":{"other_params":"{\"stream_cfd_cur_result\":1}"}} the result is 1.
            String otherParamsStr = originResult.optString("other_params");
            JSONObject otherParams = JsonUtil.parseFromStr(otherParamsStr, new JSONObject());
            return otherParams.optInt("stream_cfd_cur_result", -2);
        }
        return -3;
    }

}
