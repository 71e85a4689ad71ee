/*
 * Receives synthesized speech pieces, and status changes with a flag marking the final one.
 */
package com.baidu.tts;

public interface TtsEventListener {

    void onResult(SpeechData ttsPiece);

    void onStatusChanged(TtsStatus status, boolean isFinal);

}
