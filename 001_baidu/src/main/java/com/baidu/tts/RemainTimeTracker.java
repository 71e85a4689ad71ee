package com.baidu.tts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The time budget of the request being synthesized, per app id: how long it may still wait for
 * the network, and how long failed online requests may still be retried.
 */
public class RemainTimeTracker {

    static final int SYNTHESIZE_TIME_MS = 3000;
    static final int RETRY_TIME_MS = 1000;

    private static final Map<String, RemainTimeTracker> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Set at creation, so a budget runs even before the first start().
     */
    private volatile long startNanos = System.nanoTime();

    private RemainTimeTracker() {
    }

    public static RemainTimeTracker getInstance(String appId) {
        // There is one tracker per app id, and every caller with that id shares it.
        return INSTANCES.computeIfAbsent(appId, key -> new RemainTimeTracker());
    }

    /**
     * Starts the budget of a new request.
     */
    public void start() {
        startNanos = System.nanoTime();
    }

    public int getRemainSynthesizeTime() {
        return remain(SYNTHESIZE_TIME_MS);
    }

    public int getRemainRetryTime() {
        return remain(RETRY_TIME_MS);
    }

    private int remain(int budget) {
        // nanoTime ignores wall-clock changes. For example, 1200 ms after start(), 1800 ms of
        // synthesis time remain and 0 ms of retry time.
        long elapsed = (System.nanoTime() - startNanos) / 1000000L;
        return (int) Math.max(0, budget - elapsed);
    }
}
