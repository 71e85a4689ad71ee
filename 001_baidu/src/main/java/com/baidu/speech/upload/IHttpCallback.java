package com.baidu.speech.upload;

/**
 * Result of an upload request: the request type, the HTTP response code and the response body.
 */
public interface IHttpCallback {

    void onHttpCallback(int type, int responseCode, String response);
}
