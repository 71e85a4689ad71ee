package com.baidu.tts;

/**
 * A status that a TtsEventListener is told of.
 */
public enum TtsStatus {
}
