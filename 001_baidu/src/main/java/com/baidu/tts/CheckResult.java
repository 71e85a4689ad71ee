package com.baidu.tts;

/**
 * The result of EngineChecker: passed, or the error found.
 */
public class CheckResult {

    private final TtsError error;

    /**
     * A null error means the check passed.
     */
    public CheckResult(TtsError error) {
        this.error = error;
    }

    public boolean isPassed() {
        return error == null;
    }

    public TtsError getError() {
        return error;
    }
}
