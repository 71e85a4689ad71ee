package com.baidu.tts;

/**
 * Encodings of synthesized audio.
 */
public enum AudioType {
    /**
     * PCM is raw samples; OPUS is compressed and must be decoded before it can be played.
     */
    PCM,
    OPUS
}
