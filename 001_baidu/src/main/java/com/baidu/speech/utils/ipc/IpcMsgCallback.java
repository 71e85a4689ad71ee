package com.baidu.speech.utils.ipc;

/**
 * Receives the messages that another process sends through IpcManager.
 */
public interface IpcMsgCallback {

    /**
     * Runs on the main thread. message and data are null when the sender did not set them.
     */
    void onIpcMsgReceived(int state, String message, byte[] data);
}
