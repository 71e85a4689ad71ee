/*
 * Lists the error kinds, each with a negative code grouped by hundreds: -1xx for the online
 * engine, -2xx offline, -3xx mix mode and network, -4xx text checks, -5xx parameters and
 * lifecycle, -6xx the player. TtsError.getCode returns the kind's code, so these numbers are what
 * a listener's SpeechError carries and what SpeechSynthesizer's methods return. No two constants
 * share a code, and changing one changes what every caller receives.
 */
package com.baidu.tts;

/**
 * The SDK's errors, with the code and description the listener's onError reports.
 */
public enum TtsErrorEnum {
    ONLINE_ENGINE_AUTH_FAILURE(-101, "online engine sign-in failed"),
    ONLINE_ENGINE_HTTP_REQUEST_FAILURE(-102, "online synthesis request failed"),
    ONLINE_ENGINE_REQUEST_RESULT_ERROR(-103, "the online server refused the request"),
    ONLINE_ENGINE_NOT_INITIALIZED(-104, "online engine not initialized"),

    OFFLINE_ENGINE_MODEL_FILE_INVALID(-201, "offline model file missing or unreadable"),
    OFFLINE_ENGINE_AUTH_FAILURE(-202, "offline engine licence check failed"),
    OFFLINE_ENGINE_NOT_INITIALIZED(-203, "offline engine not initialized"),
    OFFLINE_ERR_NO_TEXT(-204, "no text left for the offline engine"),
    OFFLINE_ENGINE_SYNTHESIZE_FAILURE(-205, "offline synthesis failed"),

    MIX_ENGINE_AUTH_FAILURE(-301, "neither the online nor the offline engine could be initialized"),
    MIX_ENGINE_ONLINE_INIT_FAILURE(-302, "online engine init failed; the offline engine works"),
    MIX_ENGINE_OFFLINE_INIT_FAILURE(-303, "offline engine init failed; the online engine works"),
    MODEL_INACTIVITY_NETWORK(-304, "the network does not allow online synthesis"),

    /**
     * batchSpeak and TtsEntity.setText turn a non-null result of TtsFileUtils.validateText
     * straight into its code.
     */
    TEXT_IS_EMPTY(-401, "text is empty"),
    TEXT_IS_TOO_LONG(-402, "text is longer than 1024 GBK bytes"),
    TEXT_ENCODE_IS_WRONG(-403, "text cannot be encoded in GBK"),

    TTS_PARAMETER_INVALID(-501, "invalid parameter"),
    APP_RESOURCE_IS_NULL(-502, "no context set"),
    /**
     * batchSpeak reports this when no synthesizer has been built yet, and the next constant when
     * the batch would push the waiting tasks past the config's maxQueueSize.
     */
    TTS_UNINITIALIZED(-503, "initTts has not been called"),
    TTS_QUEUE_IS_FULL(-504, "too many requests waiting"),

    PLAYER_ERROR(-601, "audio player failed");

    private final int code;
    private final String description;

    TtsErrorEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
