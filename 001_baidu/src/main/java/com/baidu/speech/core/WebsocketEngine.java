/*
 * Opens the speech WebSocket over Turbonet (netType 2) or OkHttp (netType 4) and attaches a
 * listener of the matching kind. The native handle and running status held here are copied into
 * each new listener at start. setNativeObject and renewStatus must therefore be called before
 * start to reach that socket. close() stops the heartbeat of the listener made by the last start,
 * picked by the netType stored then.
 */
package com.baidu.speech.core;

import com.baidu.speech.net.Ipv4DefaultDns;
import com.baidu.speech.net.QuicEngine;
import com.baidu.speech.utils.LogUtil;
import com.baidu.turbonet.net.TurbonetEngine;
import com.baidu.turbonet.net.WebSocket;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class WebsocketEngine {

    private static String TAG = WebsocketEngine.class.getName();

    /**
     * Created on the first getWebsocketEngineInstall call and reused after that.
     */
    private static WebsocketEngine websocketEngineInstall = null;

    private TurbonetWebSocketListener socketListener;

    private OkWebSocketListener okWebsocketlistener;

    private long mNativeObject = 0;

    private boolean asrRuning;

    private String asrSn;

    private int mNetType;

    /**
     * The Turbonet sockets' callbacks, of every session, run on this one thread; a socket's late
     * callbacks after close still find it running.
     */
    private final Executor mCallbackExecutor = Executors.newSingleThreadExecutor();

    public static WebsocketEngine getWebsocketEngineInstall(){

        if (websocketEngineInstall==null){
            websocketEngineInstall=new WebsocketEngine();
        }
        return websocketEngineInstall;
    }

    public void setNativeObject(long nativeObject) {
        this.mNativeObject = nativeObject;
    }

    public void renewStatus(boolean runing, String sn) {
        asrRuning = runing;
        asrSn = sn;
    }

    /**
     * Returns the built socket, or null when netType is neither 2 nor 4, or, for netType 2, when
     * no Turbonet engine exists or url is null.
     */
    public Object start(String url, int netType) {
        Object mWebSocket = null;
        mNetType = netType;

        LogUtil.d(TAG,"webSocket in start:"+url+",netType:"+netType);
        // 2: Turbonet(QUIC)，4: OkHttp
        if (netType == 2) {
            if (QuicEngine.getInstance().getTurbonetEngine() != null && url != null) {
                socketListener = new TurbonetWebSocketListener();
                // Handle and status are set before build, so a callback that comes at once (a
                // refused connection's error) sees them too.
                socketListener.setNativeObject(mNativeObject);
                socketListener.renewStatus(asrRuning, asrSn);
                // All Turbonet callbacks go through the shared single-thread executor instead of a
                // per-socket one.
                WebSocket.Builder wsBuilder = new WebSocket.Builder(url, socketListener, mCallbackExecutor,
                        (TurbonetEngine) QuicEngine.getInstance().getTurbonetEngine());
                wsBuilder.setSubProtocols(QuicEngine.protocol);
                wsBuilder.setHandshakeTimeout(5000);
                mWebSocket = wsBuilder.build();
                ((WebSocket) mWebSocket).setReadTimeout(6000);
            }
        } else if (netType == 4) {
            okWebsocketlistener = new OkWebSocketListener();
            okWebsocketlistener.setNativeObject(mNativeObject);
            okWebsocketlistener.renewStatus(asrRuning, asrSn);
            Request request = new Request.Builder().url(url).build();
            // A new client is built for each start, with 4 s connect, read and write timeouts,
            // OkHttp's own 2 s pings on top of the listener heartbeat, and lookups through
            // Ipv4DefaultDns.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .dns(new Ipv4DefaultDns())
                    .connectTimeout(4, TimeUnit.SECONDS)
                    .readTimeout(4, TimeUnit.SECONDS)
                    .writeTimeout(4, TimeUnit.SECONDS)
                    .pingInterval(2, TimeUnit.SECONDS).build();
            mWebSocket = client
                    .newWebSocket(request, okWebsocketlistener);
            // Shutting down the dispatcher's executor lets work already submitted keep running but
            // makes this client reject new calls, so it serves only this socket.
            client.dispatcher().executorService().shutdown();
        }
        return mWebSocket;
    }

    /** Stops the heartbeat of the listener that the last start used. */
    public void close() {
        // Only the listener of the type used by the last start is stopped; a listener from an
        // earlier start of the other type is left as it is.
        if (mNetType == 2) {
            socketListener.closeConnected();
        } else if (mNetType == 4) {
            okWebsocketlistener.closeConnected();
        }
    }
}
