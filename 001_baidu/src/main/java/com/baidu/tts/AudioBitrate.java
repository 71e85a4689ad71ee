package com.baidu.tts;

/**
 * Bitrates an online request may ask for: for OPUS the encoder's bits per second, for PCM the
 * sample rate in Hz.
 */
public enum AudioBitrate {
    OPUS_8K("opus-8k", 8000),
    OPUS_16K("opus-16k", 16000),
    OPUS_32K("opus-32k", 32000),
    PCM_8K("pcm-8k", 8000),
    PCM_16K("pcm-16k", 16000),
    PCM_24K("pcm-24k", 24000);

    private final String name;
    /**
     * Kept as a double although every value is whole, for example 16000 for PCM_16K.
     */
    private final double value;

    AudioBitrate(String name, double value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    /**
     * Matches the name case-insensitively; null when none matches.
     */
    public static AudioBitrate parse(String name) {
        // Matches getName, so "OPUS-16K" gives OPUS_16K. A null name never matches and gives null.
        for (AudioBitrate bitrate : values()) {
            if (bitrate.name.equalsIgnoreCase(name)) {
                return bitrate;
            }
        }
        return null;
    }

    public static AudioBitrate[] getOpusBitrates() {
        // Each call returns a new array, so a caller may change it without affecting other
        // callers.
        return new AudioBitrate[] {OPUS_8K, OPUS_16K, OPUS_32K};
    }

    public static AudioBitrate[] getPcmBitrates() {
        return new AudioBitrate[] {PCM_8K, PCM_16K, PCM_24K};
    }
}
