package com.baidu.tts;

/**
 * Sample rates of synthesized audio.
 */
public enum SampleRate {
    HZ8K(8000),
    HZ16K(16000),
    HZ24K(24000);

    private final int hz;

    SampleRate(int hz) {
        this.hz = hz;
    }

    public int getHz() {
        return hz;
    }

    /**
     * Null for a rate not listed.
     */
    public static SampleRate fromHz(int hz) {
        for (SampleRate rate : values()) {
            if (rate.hz == hz) {
                return rate;
            }
        }
        return null;
    }
}
