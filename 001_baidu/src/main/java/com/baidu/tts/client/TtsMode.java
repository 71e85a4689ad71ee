package com.baidu.tts.client;

/**
 * Which engine synthesizes: the offline one, the online one, or online with offline as fallback.
 */
public enum TtsMode {
    /**
     * speak tags each request with the mode of the latest initTts call.
     */
    OFFLINE,
    ONLINE,
    MIX
}
