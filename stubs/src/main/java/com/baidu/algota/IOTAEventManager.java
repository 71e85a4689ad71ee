// Stand-in for the OTA engine library's (com.baidu.algota) event manager interface.
package com.baidu.algota;

/** Keeps the listeners of an OTA event source. */
public interface IOTAEventManager {
    void registerListener(IOTAEventListener listener);

    void unregisterListener(IOTAEventListener listener);
}
