// Stand-in for the OTA engine library's (com.baidu.algota) engine interface.
package com.baidu.algota;

/** The SDK side that the OTA service sends commands to. */
public interface IOTAEventEngine {
    void send(String name, String params, byte[] data, int offset, int length);
}
