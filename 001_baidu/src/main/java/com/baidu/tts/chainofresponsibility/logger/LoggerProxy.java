package com.baidu.tts.chainofresponsibility.logger;

import android.util.Log;

/**
 * The TTS part's logger: each level goes to logcat under the caller's tag.
 */
public class LoggerProxy {
    /**
     * No level filtering is done here; every call, debug included, reaches logcat.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
