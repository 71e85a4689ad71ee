package com.baidu.tts;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One upload to a server: the bytes sent go out as they are written, in the body of a chunked
 * HTTP POST, and the server answers once the body ends.
 */
public class UploadConnection {

    /**
     * Bounds both the connect and the wait for the server's answer, each 5 seconds.
     */
    private static final int TIMEOUT_MS = 5000;

    private final String tag;
    private HttpURLConnection connection;
    private OutputStream out;

    public UploadConnection(String tag) {
        this.tag = tag;
    }

    /**
     * Opens the connection to the params' URL. On failure the connection stays closed and every
     * send reports -1.
     */
    public void connect(UploadConnection.Params params) {
        try {
            connection = (HttpURLConnection) new URL(params.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Chunk length 0 takes the platform default; without a streaming mode
            // HttpURLConnection would buffer the whole body before sending anything.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Getting the stream opens the connection, so an unreachable server shows up here as
            // an IOException.
            out = connection.getOutputStream();
        } catch (IOException e) {
            LoggerProxy.e(tag, "connect failed: " + e);
            // Leaves connection and out null, which is what makes send and finish return -1.
            close();
        }
    }

    /**
     * Returns 0 when the bytes were sent, -1 otherwise.
     */
    public int send(byte[] data) {
        if (out == null) {
            return -1;
        }
        try {
            out.write(data);
            // Without the flush, small chunks could sit in the buffer instead of going out as they
            // are written.
            out.flush();
            return 0;
        } catch (IOException e) {
            LoggerProxy.e(tag, "send failed: " + e);
            return -1;
        }
    }

    /**
     * Ends the body and waits for the server's answer: 0 when it accepted the upload (HTTP 200),
     * else its HTTP status, or -1 when there is no answer.
     */
    public int finish() {
        if (out == null) {
            return -1;
        }
        try {
            out.close();
            // Cleared so a second finish, or a send after finish, returns -1.
            out = null;
            // Blocks until the server answers or the read timeout passes.
            int status = connection.getResponseCode();
            return status == HttpURLConnection.HTTP_OK ? 0 : status;
        } catch (IOException e) {
            LoggerProxy.e(tag, "no answer: " + e);
            return -1;
        }
    }

    /**
     * Closes the connection.
     */
    public void close() {
        // Can be called after a failed connect or more than once; each call leaves both fields
        // null.
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        out = null;
    }

    /**
     * Connection parameters.
     */
    public static class Params {

        private String url;

        public UploadConnection.Params setUrl(String url) {
            this.url = url;
            return this;
        }
    }
}
