/*
 * Inserts a key-value pair into a string-keyed map only when the key is absent, ignoring null maps
 * and empty keys and logging skipped duplicates.
 */
package com.baidu.speech.utils;

import android.text.TextUtils;

import java.util.Map;

public class MapUtil {

    public static final String TAG = MapUtil.class.getSimpleName();


    public static <V> void addToMapIfNotExist(Map<String, V> map, String key, V value) {

        if ( map == null || TextUtils.isEmpty(key) ) {
            return;
        }

        // A key already mapped to null still counts as present, so it is kept.
        if ( !map.containsKey(key) ) {
            map.put(key, value);
        } else {
            LogUtil.d(TAG, key + " already exist in map, skip it");

        }
    }
}
