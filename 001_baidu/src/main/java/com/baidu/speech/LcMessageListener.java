package com.baidu.speech;

/**
 * Receives the events of the long connection (LcConstant names) with the message id they answer.
 */
public interface LcMessageListener {

    /**
     * The same arguments as IEventListener.onEvent, plus the id of the answered message.
     */
    void onEvent(String name, String params, byte[] data, int offset, int length, String messageId);
}
