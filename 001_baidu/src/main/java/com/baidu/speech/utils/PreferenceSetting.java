/*
 * Reads and writes string settings in a single private preferences file, fetching that file from
 * the context on every call.
 */
package com.baidu.speech.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings of the speech SDK, kept in its own SharedPreferences file.
 */
public final class PreferenceSetting {
    private static final String PREFERENCE_NAME = "bds_speech_setting";

    private PreferenceSetting() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        // apply saves asynchronously, so getString sees the value at once, but it may not be on
        // disk yet.
        preferences(context).edit().putString(key, value).apply();
    }
}
