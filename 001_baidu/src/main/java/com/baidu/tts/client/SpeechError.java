package com.baidu.tts.client;

/**
 * An error as the listener gets it.
 */
public class SpeechError {

    /**
     * Public so the listener can read it directly; code is a TtsErrorEnum code, e.g. -401.
     */
    public int code;

    public String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return code + " " + description;
    }
}
