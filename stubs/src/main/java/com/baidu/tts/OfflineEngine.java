package com.baidu.tts;

/**
 * Stand-in for the native offline synthesis engine (its library and voice data can't be had).
 * It holds no licence verification key, so it accepts no licence, and it has no voice to
 * synthesize with.
 */
public final class OfflineEngine {

    /** The licence can't be verified. */
    public static final int ERR_LICENSE_INVALID = -1;
    /** The engine has no voice. */
    public static final int ERR_NO_VOICE = -2;

    /**
     * Receives the audio of a synthesis: 16-bit mono PCM at 24 kHz and the characters done.
     * Returns false to stop the synthesis.
     */
    public interface AudioCallback {
        boolean onAudio(byte[] pcm, int progress);
    }

    private OfflineEngine() {
    }

    /**
     * Days the licence has left, or an ERR_ code.
     */
    public static int verifyLicense(byte[] license, String appId, String serialNumber) {
        return ERR_LICENSE_INVALID;
    }

    /**
     * 0 when done, or an ERR_ code.
     */
    public static int synthesize(String textModel, String speechModel, byte[] text, AudioCallback callback) {
        return ERR_NO_VOICE;
    }
}
