/*
 * Returns a passing CheckResult unless TtsGlobalContext has no context, in which case the result
 * holds APP_RESOURCE_IS_NULL; the mode and config arguments are not read.
 */
package com.baidu.tts;

import com.baidu.tts.client.TtsMode;

/**
 * Checks what every engine needs before any is initialized: a context.
 */
public class EngineChecker {

    private static final EngineChecker INSTANCE = new EngineChecker();

    private EngineChecker() {
    }

    public static EngineChecker getInstance() {
        return INSTANCE;
    }

    public CheckResult check(TtsMode mode, TtsConfig config) {
        if (TtsGlobalContext.getInstance().getContext() == null) {
            return new CheckResult(TtsErrorFactory.getInstance().getError(TtsErrorEnum.APP_RESOURCE_IS_NULL));
        }
        return new CheckResult(null);
    }
}
