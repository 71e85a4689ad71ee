// Stand-in for the network library's (com.baidu.turbonet) network quality listener: the engine
// reports to it what its WebSockets measured.
package com.baidu.turbonet.net;

import java.util.concurrent.Executor;

/** Receives network quality reports on its executor. */
public abstract class NetworkQualityListener {

    private final Executor mExecutor;

    public NetworkQualityListener(Executor executor) {
        mExecutor = executor;
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    public abstract void onNetworkQualityStats(String stats);

    public abstract void onNetworkQualityObservation(int index);
}
