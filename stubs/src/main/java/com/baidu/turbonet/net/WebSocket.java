// Stand-in for the network library's (com.baidu.turbonet) WebSocket. With no network library
// linked, a socket built here connects nowhere: it reports an error to its callback.
package com.baidu.turbonet.net;

import java.util.concurrent.Executor;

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

        public Builder(String url, Callback callback, Executor executor, TurbonetEngine engine) {
            mUrl = url;
            mCallback = callback;
            mExecutor = executor;
        }

        public Builder setSubProtocols(String[] subProtocols) {
            return this;
        }

        public Builder setHandshakeTimeout(int timeoutMillis) {
            return this;
        }

        public WebSocket build() {
            final WebSocket socket = new WebSocket();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError(socket, "network library not linked: " + mUrl);
                }
            });
            return socket;
        }
    }

    public void setReadTimeout(int timeoutMillis) {
    }

    public void cancel() {
    }

    public void sendByteArray(byte[] data) {
    }
}
