/*
 * Builds TtsError values through one shared instance that holds no state.
 */
package com.baidu.tts;

/**
 * Makes TtsError objects.
 */
public class TtsErrorFactory {

    private static final TtsErrorFactory INSTANCE = new TtsErrorFactory();

    private TtsErrorFactory() {
    }

    public static TtsErrorFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Copies the kind's own code into the detail code and leaves the message null, so
     * getDescription gives the kind's text alone.
     */
    public TtsError getError(TtsErrorEnum errorEnum) {
        return new TtsError(errorEnum, errorEnum.getCode(), null);
    }

    public TtsError getError(TtsErrorEnum errorEnum, int detailCode, String detailMessage) {
        return new TtsError(errorEnum, detailCode, detailMessage);
    }
}
