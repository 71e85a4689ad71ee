package com.baidu.speech.asr;

import com.baidu.speech.IEventListener;

/**
 * Receives the recognizer's events from AsrCallbackManager; vip marks a finish that carries the
 * server's own result.
 */
public interface ASRListener extends IEventListener {

    /**
     * EventManagerAsr treats this overload like the plain one and drops vip.
     */
    void onEvent(String name, String params, byte[] data, int offset, int length, boolean vip);
}
