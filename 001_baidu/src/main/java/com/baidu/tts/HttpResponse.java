/*
 * A mutable holder that is filled through its setters and read through its getters;
 * BinaryHttpResponseHandler reads the status, headers, content type and stream to build its
 * onSuccess call.
 */
package com.baidu.tts;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Status, headers and body stream of one HTTP response.
 */
public class HttpResponse {

    private int statusCode;
    private long contentLength;
    private String contentType;
    private String contentEncoding;
    /**
     * Each header name maps to a list of its values.
     */
    private Map<String, List<String>> headers;
    /**
     * Read only once: BinaryHttpResponseHandler drains it to end of stream, after which no bytes
     * are left for another reader.
     */
    private InputStream inputStream;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
