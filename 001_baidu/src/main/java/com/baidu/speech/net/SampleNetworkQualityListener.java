/*
 * Receives Turbonet network-quality callbacks on the executor that QuicEngine.init creates.
 * Statistics text is logged and handed to AnalysisInterceptor, while observation callbacks are
 * only logged with their index.
 */
package com.baidu.speech.net;

import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.analysis.AnalysisInterceptor;
import com.baidu.turbonet.net.NetworkQualityListener;

import java.util.concurrent.Executor;

public class SampleNetworkQualityListener extends NetworkQualityListener {
    private static final String TAG = "QualityListener";

    public SampleNetworkQualityListener(Executor executor) {
        super(executor);
    }

    @Override
    public void onNetworkQualityStats(String stats) {
        LogUtil.d(TAG, "turbonet:" + stats);
        AnalysisInterceptor.getInstance().setTurbonetStats(stats);
    }

    @Override
    public void onNetworkQualityObservation(int index) {
        // For index 3 the logged message reads "turbonet===== onNetworkQualityObservation(3)".
        String message = "turbonet" + String.format("===== onNetworkQualityObservation" +
                "(%d)", index);
        LogUtil.d(TAG, message);
    }
}
