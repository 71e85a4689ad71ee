/*
 * Writes one debug log line per synthesis, holding the serial number, the run mode, each engine's
 * error, the configured mix mode and the request's statistics and error maps. Instances are shared
 * per app id, and each has a log tag built from that id.
 */
package com.baidu.tts;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records each synthesis of an app id to the log: mode, the engines' errors and the request's
 * statistics.
 */
public class SynthStatistics {

    /**
     * computeIfAbsent makes concurrent callers with the same app id get one instance.
     */
    private static final Map<String, SynthStatistics> INSTANCES = new ConcurrentHashMap<>();

    private final String tag;

    private SynthStatistics(String appId) {
        tag = LogTagUtil.getTag("SynthStatistics", appId);
    }

    public static SynthStatistics getInstance(String appId) {
        return INSTANCES.computeIfAbsent(appId, SynthStatistics::new);
    }

    public void record(SynthTimeType type, TtsError onlineError, TtsError offlineError, TtsConfig config,
            SynthesisRequest request) {
        LoggerProxy.d(tag, "sn=" + request.getSn() + " type=" + type + " online=" + onlineError
                + " offline=" + offlineError + " mix=" + config.getMixMode()
                + " statistics=" + request.getStatistics() + " errors=" + request.getErrorInfo());
    }
}
