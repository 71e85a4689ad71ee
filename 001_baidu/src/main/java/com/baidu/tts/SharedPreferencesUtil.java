package com.baidu.tts;

import android.content.Context;

/**
 * String values in named SharedPreferences files.
 */
public class SharedPreferencesUtil {

    /**
     * The file name for a prefix and a suffix, e.g. "AndroidTTS_10421".
     */
    public static String getName(String prefix, String suffix) {
        return prefix + "_" + suffix;
    }

    public static String getString(Context context, String name, String key, String defValue) {
        // Files are MODE_PRIVATE, so only this app can read them.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String name, String key, String value) {
        // apply() writes to disk in the background, but a getString right after it in this process
        // already sees the value.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
