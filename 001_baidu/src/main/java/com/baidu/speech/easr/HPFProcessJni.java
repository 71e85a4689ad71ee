package com.baidu.speech.easr;

/**
 * High-pass filter of 16 kHz, 16-bit mono microphone audio (HPFManager).
 */
public class HPFProcessJni {
    static {
        System.loadLibrary("BaiduSpeechSDK");
    }

    private HPFProcessJni() {
    }

    public static native int HPFInit();

    public static native int HPFReset();

    /**
     * Filters the first len samples of data in place.
     */
    public static native int HPFProcess(short[] data, int len);

    public static native int HPFUninit();
}
