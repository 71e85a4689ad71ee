package com.baidu.speech.easr;

/**
 * High-pass filter of 16 kHz, 16-bit mono microphone audio (HPFManager), in the library that
 * BDSSDKLoader.loadLibraries loads.
 */
public class HPFProcessJni {
    /**
     * Holds only static natives, so no instance is ever made.
     */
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
