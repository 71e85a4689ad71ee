package com.baidu.tts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * Reads a whole response body into a byte array and hands it to onSuccess(status, headers,
 * contentType, body); a failure goes to onFailure(status, headers, contentType, null, error).
 */
public abstract class BinaryHttpResponseHandler implements HttpResponseHandler {

    public abstract void onSuccess(int statusCode, Map headers, String contentType, byte[] body);

    public abstract void onFailure(int statusCode, Map headers, String contentType, byte[] body, Throwable error);

    @Override
    public void onRequest(URI uri) {
    }

    @Override
    public void onResponse(HttpResponse response) throws IOException {
        // The whole body is held in memory before onSuccess runs.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = response.getInputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads until end of stream (-1). Closing the stream is left to the code that owns the
        // response.
        while ((read = in.read(buffer)) != -1) {
            body.write(buffer, 0, read);
        }
        // Called for every status that arrives, including 4xx and 5xx, so onSuccess must check
        // statusCode.
        onSuccess(response.getStatusCode(), response.getHeaders(), response.getContentType(), body.toByteArray());
    }

    @Override
    public void onFailure(int statusCode, Map headers, String contentType, Exception exception) {
        // The body is always null on failure.
        onFailure(statusCode, headers, contentType, null, exception);
    }
}
