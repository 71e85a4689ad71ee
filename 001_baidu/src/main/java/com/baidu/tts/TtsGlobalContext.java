package com.baidu.tts;

import android.content.Context;

/**
 * Holds the application context the SDK works in.
 */
public class TtsGlobalContext {

    private volatile Context context;

    private static final TtsGlobalContext INSTANCE = new TtsGlobalContext();

    private TtsGlobalContext() {
    }

    public static TtsGlobalContext getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        // Only the application context is kept, so an Activity passed in is not held beyond its
        // own life.
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * Null until a context is set.
     */
    public Context getContext() {
        return context;
    }
}
