package com.baidu.tts;

import android.text.TextUtils;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.concurrent.ThreadFactory;

/**
 * Names threads "prefix-suffix(n)", or "prefix(n)" when the suffix is empty, with n counting from
 * 1 per factory. For example: "tts-play(1)", "tts-play(2)".
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String suffix;
    private final String prefix;
    private int threadCount = 0;

    public NamedThreadFactory(String subfix, String prefix) {
        this.suffix = subfix;
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        threadCount ++;
        StringBuilder threadNamess = new StringBuilder();
        threadNamess.append(prefix);
        if (!TextUtils.isEmpty(suffix)) {
            threadNamess.append("-").append(suffix);
        }
        threadNamess.append("(").append(threadCount).append(")");
        String threadName = threadNamess.toString();
        Thread thread = new NamedThread(runnable, threadName);
        LoggerProxy.d("NameThreadFactory", "threadName="+ threadName);
        return thread;
    }
}
