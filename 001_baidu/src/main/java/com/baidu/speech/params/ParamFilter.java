/*
 * Looks up a validation rule by parameter key in a fixed table and applies it to the value,
 * logging the key, value and verdict whenever a rule is registered.
 */
package com.baidu.speech.params;

import com.baidu.speech.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class ParamFilter {

    private static final String TAG = ParamFilter.class.getSimpleName();

    // Validation rule for each parameter key; keys without a rule always pass
    private static final Map<String, ValidBean> validMap = new HashMap<String, ValidBean>() {{
        put("vad", new ValidIntEqualBean(-1, 3));
        put("decoder", new ValidIntEqualBean(0));
        put("net_type", new ValidIntEqualBean(1, 2, 3));
        // Accepts 1 to 6240 inclusive; a non-numeric value converts to -100000 and fails.
        put("wakeupbacktime_interval", new ValidIntRangeBean(1, 6240));
        put("decoder-server.url", new ValidStrStartBean("http"));
        put("audio.source", new ValidIntEqualBean(1, 9));
    }};

    /**
     * A key mapped to null also passes, because ret stays true. For example, vad with 2 fails
     * because its set holds only -1 and 3, while vad with "3" passes once parsed to 3.
     */
    public static boolean doFilter(String key, Object value) {
        boolean ret = true;
        if (validMap.containsKey(key)) {
            ValidBean validBean = validMap.get(key);
            if (validBean != null) {
                ret = validBean.isValid(value);
            }
            LogUtil.d(TAG, "doFilter key = " + key + ", value = " + value + ", ret = " + ret);
        }
        return ret;
    }
}
