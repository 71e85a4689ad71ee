package com.baidu.speech;

/**
 * Receives the events of an EventManager: a name, JSON parameters and an optional data range.
 */
public interface IEventListener {

    /**
     * data may be null, with offset and length 0, as the slot manager sends.
     */
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
