package com.baidu.speech.ota.framework;

/** The app's listener for OTA events such as "ota.ready" and "ota.revert". */
public interface OtaEventCallback {
    /**
     * name is the event such as ota.ready; params is its data text.
     */
    void onEvent(String name, String params);
}
