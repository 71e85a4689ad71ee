package com.baidu.tts;

/**
 * Kinds of synthesis request, with the retries each allows.
 */
public enum SynthMethod {
    /**
     * Synthesize and play; a failed online request is retried in ONLINE and MIX mode.
     */
    SPEAK(true, true, false);

    private final boolean onlineRetry;
    private final boolean mixRetry;
    private final boolean aigc;

    SynthMethod(boolean onlineRetry, boolean mixRetry, boolean aigc) {
        this.onlineRetry = onlineRetry;
        this.mixRetry = mixRetry;
        this.aigc = aigc;
    }

    public static boolean isOnlineRetryEnabled(SynthMethod method) {
        // A null method allows no retry.
        return method != null && method.onlineRetry;
    }

    public static boolean isMixRetryEnabled(SynthMethod method) {
        return method != null && method.mixRetry;
    }

    public static boolean isAigcMethod(SynthMethod method) {
        // A null method is not an AIGC method, and SPEAK is not one either.
        return method != null && method.aigc;
    }
}
