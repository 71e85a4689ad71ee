// Stand-in for the network library's (com.baidu.turbonet) engine. The network library (QUIC,
// its DNS, network quality estimation) is not linked in this build: this class has no Builder,
// so QuicEngine's reflective setup finds no library and the SDK keeps to its plain connections.
package com.baidu.turbonet.net;

import java.util.ArrayList;
import java.util.List;

public class TurbonetEngine {

    private final List<NetworkQualityListener> mQualityListeners = new ArrayList<NetworkQualityListener>();

    public void startAltQuicInterceptor() {
    }

    public synchronized void addNetworkQualityListener(NetworkQualityListener listener) {
        mQualityListeners.add(listener);
    }

    /** Reports empty statistics: the stand-in measures nothing. */
    public void getNetworkQualityStats(final NetworkQualityListener listener) {
        listener.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                listener.onNetworkQualityStats("{}");
            }
        });
    }
}
