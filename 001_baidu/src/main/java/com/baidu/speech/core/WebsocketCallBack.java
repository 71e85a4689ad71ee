package com.baidu.speech.core;

/** Hands WebSocket events back to the native core object that opened the socket. */
public class WebsocketCallBack {
    /**
     * nativeObject identifies that core object and is passed back unchanged.
     */
    public static native void wsCallback(long nativeObject, int type, BDSHTTPResponse response);
}
