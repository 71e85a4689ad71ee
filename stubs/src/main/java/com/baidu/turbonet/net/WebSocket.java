// Stand-in for the network library's (com.baidu.turbonet) WebSocket: an okhttp WebSocket on the
// engine's client, whose events go to the Callback on the builder's executor.
package com.baidu.turbonet.net;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WebSocket {

    /** The socket's events, called on the builder's executor. */
    public abstract static class Callback {
        public abstract void onOpen(WebSocket webSocket, String selectedSubprotocol, String extensions);

        public abstract void onMessage(WebSocket webSocket, byte[] message);

        public abstract void onError(WebSocket webSocket, String message);

        public abstract void onClosed(WebSocket webSocket, boolean wasClean, int code, String reason);
    }

    public static class Builder {
        private final String mUrl;
        private final Callback mCallback;
        private final Executor mExecutor;
        private final TurbonetEngine mEngine;
        private String[] mSubProtocols = new String[0];
        private int mHandshakeTimeout;

        public Builder(String url, Callback callback, Executor executor, TurbonetEngine engine) {
            mUrl = url;
            mCallback = callback;
            mExecutor = executor;
            mEngine = engine;
        }

        public Builder setSubProtocols(String[] subProtocols) {
            mSubProtocols = subProtocols;
            return this;
        }

        public Builder setHandshakeTimeout(int timeoutMillis) {
            mHandshakeTimeout = timeoutMillis;
            return this;
        }

        /** Connects: the callback hears of the socket's open, messages, close or error. */
        public WebSocket build() {
            WebSocket socket = new WebSocket(this);
            Request.Builder request = new Request.Builder().url(mUrl);
            if (mSubProtocols.length > 0) {
                request.header("Sec-WebSocket-Protocol", String.join(", ", mSubProtocols));
            }
            socket.mSocket = mEngine.mClient.newBuilder().callTimeout(mHandshakeTimeout, TimeUnit.MILLISECONDS)
                    .build().newWebSocket(request.build(), socket.new Listener());
            return socket;
        }
    }

    private final Builder mBuilder;
    private final long mStart = System.currentTimeMillis();
    private okhttp3.WebSocket mSocket;

    private WebSocket(Builder builder) {
        mBuilder = builder;
    }

    /** okhttp sets no read timeout on an open WebSocket; the SDK's heartbeat watches the peer. */
    public void setReadTimeout(int timeoutMillis) {
    }

    public void cancel() {
        mSocket.cancel();
    }

    public void sendByteArray(byte[] data) {
        mSocket.send(ByteString.of(data));
    }

    private final class Listener extends WebSocketListener {
        private final Callback mCallback = mBuilder.mCallback;
        private final Executor mExecutor = mBuilder.mExecutor;

        @Override
        public void onOpen(okhttp3.WebSocket webSocket, final Response response) {
            mBuilder.mEngine.onHandshake(System.currentTimeMillis() - mStart);
            mExecutor.execute(() -> mCallback.onOpen(WebSocket.this, response.header("Sec-WebSocket-Protocol", ""),
                    response.header("Sec-WebSocket-Extensions", "")));
        }

        @Override
        public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
            final byte[] message = bytes.toByteArray();
            mExecutor.execute(() -> mCallback.onMessage(WebSocket.this, message));
        }

        @Override
        public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
            // Answers the peer's close, after which okhttp reports onClosed.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(okhttp3.WebSocket webSocket, final int code, final String reason) {
            mExecutor.execute(() -> mCallback.onClosed(WebSocket.this, true, code, reason));
        }

        @Override
        public void onFailure(okhttp3.WebSocket webSocket, final Throwable t, Response response) {
            mExecutor.execute(() -> mCallback.onError(WebSocket.this, String.valueOf(t)));
        }
    }
}
