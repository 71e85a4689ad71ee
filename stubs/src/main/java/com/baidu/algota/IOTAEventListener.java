// Stand-in for the OTA engine library's (com.baidu.algota) event listener.
package com.baidu.algota;

/** Receives the OTA service's events, such as "ota.ready" and "ota.revert". */
public interface IOTAEventListener {
    void onEvent(String name, String params);
}
