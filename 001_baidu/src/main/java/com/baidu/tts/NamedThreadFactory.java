/*
 * Thread factory that names each NamedThread as prefix-suffix(n), or prefix(n) when the suffix is
 * empty. n counts this factory's threads starting at 1, and each name is logged.
 */
package com.baidu.tts;

import android.text.TextUtils;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    private final String suffix;
    private final String prefix;
    private int threadCount = 0;

    /**
     * The suffix comes first and the prefix second, so new NamedThreadFactory("play", "tts")
     * yields tts-play(1), then tts-play(2).
     */
    public NamedThreadFactory(String suffix, String prefix) {
        this.suffix = suffix;
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        threadCount ++;
        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append(prefix);
        if (!TextUtils.isEmpty(suffix)) {
            nameBuilder.append("-").append(suffix);
        }
        nameBuilder.append("(").append(threadCount).append(")");
        String threadName = nameBuilder.toString();
        Thread thread = new NamedThread(runnable, threadName);
        LoggerProxy.d("NameThreadFactory", "threadName="+ threadName);
        return thread;
    }
}
