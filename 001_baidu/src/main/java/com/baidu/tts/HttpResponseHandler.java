package com.baidu.tts;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * Receives the stages of one HttpClientUtil request: the request URI, then either the response or
 * the failure.
 */
public interface HttpResponseHandler {

    /**
     * Called before either onResponse or onFailure.
     */
    void onRequest(URI uri);

    /**
     * The response's stream is open only during this call.
     */
    void onResponse(HttpResponse response) throws IOException;

    void onFailure(int statusCode, Map headers, String contentType, Exception exception);
}
