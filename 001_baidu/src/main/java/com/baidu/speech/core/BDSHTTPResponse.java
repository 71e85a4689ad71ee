package com.baidu.speech.core;

/** An HTTP or WebSocket answer handed back to the native core. */
public class BDSHTTPResponse {
    /**
     * The HTTP status code, kept apart from m_request_status below.
     */
    public int m_http_status;
    public byte[] m_response_data;
    public int m_request_status;
}
