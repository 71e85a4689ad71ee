// Stand-in for the network library's (com.baidu.turbonet) engine, which QuicEngine builds through
// TurbonetEngine$Builder (by reflection). Its connections go over TCP through okhttp (WebSocket),
// the names it resolves go to the system's resolver, and the network quality it reports is what
// its WebSockets measured (their handshake times). The library's QUIC, preconnections, HTTP DNS and
// the configuration it is given have no counterpart here: the Builder takes them and keeps none.
package com.baidu.turbonet.net;

import android.content.Context;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class TurbonetEngine {

    /** The client of the engine's WebSockets (one connection pool, one dispatcher). */
    final OkHttpClient mClient;
    private final boolean mBaiduDns;
    private final List<NetworkQualityListener> mQualityListeners = new CopyOnWriteArrayList<NetworkQualityListener>();
    private int mHandshakes;
    private long mHandshakeMs;

    private TurbonetEngine(Builder builder) {
        mClient = new OkHttpClient.Builder().proxy(builder.mProxy).build();
        mBaiduDns = builder.mBaiduDns;
    }

    public static class Builder {
        private boolean mBaiduDns = true;
        private Proxy mProxy;

        public Builder(Context context) {
        }

        /** With the library's DNS off, resolveHost has no answer of its own (""). */
        public Builder enableBaiduDns(boolean enable) {
            mBaiduDns = enable;
            return this;
        }

        public Builder setProxyForApp(Proxy.Type type, String host, int port) {
            mProxy = new Proxy(type, new InetSocketAddress(host, port));
            return this;
        }

        public Builder setAppName(String name) {
            return this;
        }

        public Builder setAppVersion(String version) {
            return this;
        }

        public Builder setAppCuid(String cuid) {
            return this;
        }

        public Builder enableQuic(boolean enable) {
            return this;
        }

        public Builder setForcedQuicHints(String hints) {
            return this;
        }

        public Builder enablePreconn(boolean enable) {
            return this;
        }

        public Builder addPreconnPrefixes(String prefixes) {
            return this;
        }

        public Builder enableNetworkQualityEstimator(boolean enable, String config) {
            return this;
        }

        public Builder setLibraryName(String name) {
            return this;
        }

        public Builder enableBceHttpDns(String accountId, String secret, String tag) {
            return this;
        }

        public Builder setHttpDnsStartDelay(int delay) {
            return this;
        }

        public Builder applyBaiduConfiguration(String config) {
            return this;
        }

        public Builder addBdnsBackupHosts(String hosts) {
            return this;
        }

        public TurbonetEngine build() {
            return new TurbonetEngine(this);
        }
    }

    public void shutdown() {
        mClient.dispatcher().executorService().shutdown();
        mClient.connectionPool().evictAll();
    }

    /**
     * The address of host from the system's resolver within timeoutMs, "" when there is none (the
     * flag QuicEngine passes selects nothing here).
     */
    public String resolveHost(final String host, boolean flag, int timeoutMs) {
        if (!mBaiduDns) {
            return "";
        }
        FutureTask<InetAddress> lookup = new FutureTask<InetAddress>(() -> InetAddress.getByName(host));
        new Thread(lookup, "resolveHost").start();
        try {
            return lookup.get(timeoutMs, TimeUnit.MILLISECONDS).getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }

    public void startAltQuicInterceptor() {
    }

    /** The listener gets each WebSocket handshake time (ms) as an observation. */
    public void addNetworkQualityListener(NetworkQualityListener listener) {
        mQualityListeners.add(listener);
    }

    synchronized void onHandshake(final long ms) {
        mHandshakes++;
        mHandshakeMs = ms;
        for (final NetworkQualityListener listener : mQualityListeners) {
            listener.getExecutor().execute(() -> listener.onNetworkQualityObservation((int) ms));
        }
    }

    /** Reports the WebSockets opened so far and the last one's handshake time. */
    public synchronized void getNetworkQualityStats(final NetworkQualityListener listener) {
        final String stats = "{\"websockets\":" + mHandshakes + ",\"handshake_ms\":" + mHandshakeMs + "}";
        listener.getExecutor().execute(() -> listener.onNetworkQualityStats(stats));
    }
}
