/*
 * Parses the config text into a new ParamsBean and swaps it in whole, so readers on other threads
 * see either the old table or the new one. The two getters read that snapshot, find the product's
 * entry, and merge its section over the global one through filter.
 */
package com.baidu.speech.params;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.speech.SpeechConstant;
import com.baidu.speech.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the SDK's configuration table and answers the parameters that apply to a product id: the
 * global section, overridden by the section of the product's valid vocational entry, each value
 * kept only when ParamFilter accepts it. The table is the JSON text that initSDK's base
 * parameters carry under "config", laid out as ParamsBean
 * ({"sdk_asr_mode":{..},"sdk_wakeup_mode":{..},"vocational":[{"pid":n,"is_valid":1,..}]});
 * without one, no parameters are added.
 */
public class ParamsManager {

    private static final String TAG = ParamsManager.class.getSimpleName();
    private static final ParamsManager INSTANCE = new ParamsManager();

    /**
     * Replaced as a whole, never edited in place. Each getter copies it to a local first, so
     * findProduct and filter work on one table even if initConfigParams runs meanwhile.
     */
    private volatile ParamsBean mParamsBean = new ParamsBean();

    public static ParamsManager getInstance() {
        return INSTANCE;
    }

    public void initConfigParams(Context context, Map<String, String> baseParamMap, Map<String, String> externalMap) {
        String config = baseParamMap == null ? null : baseParamMap.get(SpeechConstant.CONFIG);
        // A missing or empty config, or a null map, leaves the current table untouched.
        if (TextUtils.isEmpty(config)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(config);
            ParamsBean bean = new ParamsBean();
            bean.sdk_asr_mode = toMap(json.optJSONObject("sdk_asr_mode"));
            bean.sdk_wakeup_mode = toMap(json.optJSONObject("sdk_wakeup_mode"));
            bean.vocational = new ArrayList<ParamsBean.VocationalDTO>();
            JSONArray vocational = json.optJSONArray("vocational");
            // If the "vocational" array is missing, the list stays empty. Items that are not
            // objects are skipped.
            for (int i = 0; vocational != null && i < vocational.length(); i++) {
                JSONObject item = vocational.optJSONObject(i);
                if (item != null) {
                    ParamsBean.VocationalDTO dto = new ParamsBean.VocationalDTO();
                    // A missing is_valid or pid reads as 0, and with is_valid 0 findProduct never
                    // picks this entry.
                    dto.is_valid = item.optInt("is_valid", 0);
                    dto.pid = item.optInt("pid", 0);
                    dto.sdk_asr_mode = toMap(item.optJSONObject("sdk_asr_mode"));
                    dto.sdk_wakeup_mode = toMap(item.optJSONObject("sdk_wakeup_mode"));
                    bean.vocational.add(dto);
                }
            }
            // Malformed text throws at the JSONObject constructor, before this assignment, so the
            // previous table stays in place.
            mParamsBean = bean;
        } catch (JSONException e) {
            LogUtil.printVoiceLog(TAG, e);
        }
    }

    public Map<String, Object> getValidAsrParams(int pid) {
        ParamsBean bean = mParamsBean;
        ParamsBean.VocationalDTO product = findProduct(bean, pid);
        return filter(bean.sdk_asr_mode, product == null ? null : product.sdk_asr_mode);
    }

    public Map<String, Object> getValidWakeupParams(int pid) {
        ParamsBean bean = mParamsBean;
        ParamsBean.VocationalDTO product = findProduct(bean, pid);
        return filter(bean.sdk_wakeup_mode, product == null ? null : product.sdk_wakeup_mode);
    }

    private static ParamsBean.VocationalDTO findProduct(ParamsBean bean, int pid) {
        if (bean.vocational != null) {
            for (ParamsBean.VocationalDTO dto : bean.vocational) {
                // The first valid entry with the pid wins. A later duplicate is ignored, and an
                // invalid entry with the same pid is passed over in favour of a later valid one.
                if (dto.pid == pid && dto.is_valid == 1) {
                    return dto;
                }
            }
        }
        return null;
    }

    /** The global values, then the product's over them, each only when the filter accepts it. */
    private static Map<String, Object> filter(Map<String, Object> global, Map<String, Object> product) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Global goes first so that a product key overwrites it. For example, global {a:1,b:2} and
        // product {b:3} give {a:1,b:3}; if the filter rejects the product's b, the global b:2
        // stays.
        for (Map<String, Object> section : Arrays.asList(global, product)) {
            if (section == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : section.entrySet()) {
                if (ParamFilter.doFilter(entry.getKey(), entry.getValue())) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }
        LogUtil.d(TAG, "valid params: " + params);
        return params;
    }

    private static Map<String, Object> toMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt keeps the raw JSON value, so a nested object stays a JSONObject and a JSON null
            // stays JSONObject.NULL.
            map.put(key, json.opt(key));
        }
        return map;
    }
}
