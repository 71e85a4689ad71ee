package com.baidu.speech.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * Part of the native core stand-ins (stubs/): the core's HTTP, a POST whose chunked body is
 * written while its answer is read, as the native core streams audio or an event and takes the
 * server's replies as they come. The answer's body runs to the end of the connection.
 */
public final class HttpStream implements Closeable {

    private final Socket mSocket;
    private final OutputStream mOut;
    private InputStream mIn;

    /** Connects and sends the request head; timeouts in ms, 0 for the defaults. */
    HttpStream(String url, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        URL u = new URL(url);
        int port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
        mSocket = "https".equals(u.getProtocol()) ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        mSocket.connect(new InetSocketAddress(u.getHost(), port), connectTimeout > 0 ? connectTimeout : 5000);
        mSocket.setSoTimeout(readTimeout > 0 ? readTimeout : 20000);
        mOut = mSocket.getOutputStream();
        StringBuilder head = new StringBuilder("POST ").append(u.getFile().isEmpty() ? "/" : u.getFile())
                .append(" HTTP/1.1\r\nHost: ").append(u.getHost()).append(':').append(port)
                .append("\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        mOut.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        mOut.flush();
    }

    /** Sends one chunk of the body. */
    synchronized void write(byte[] data) throws IOException {
        if (data.length > 0) {
            mOut.write((Integer.toHexString(data.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            mOut.write(data);
            mOut.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            mOut.flush();
        }
    }

    /** Ends the body. */
    synchronized void finish() throws IOException {
        mOut.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        mOut.flush();
    }

    /** Waits for the answer's head; returns its body, or throws for a status other than 200. */
    InputStream response() throws IOException {
        mIn = new BufferedInputStream(mSocket.getInputStream());
        String status = line(mIn);
        while (!line(mIn).isEmpty()) {
            // Headers: the body runs to the end of the connection.
        }
        if (!status.matches("HTTP/1\\.[01] 200.*")) {
            throw new IOException("HTTP answer: " + status);
        }
        return mIn;
    }

    /** One line of an HTTP head, without its CR LF. */
    public static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    @Override
    public void close() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // Closed already.
        }
    }
}
