package com.baidu.tts;

/**
 * Process-wide settings for the SDK's own threads; NamedThread applies the priority.
 */
public class ThreadSettings {

    /**
     * Boxed so that null can mean no priority set; volatile so a value set on one thread is seen
     * by the SDK's threads.
     */
    private static volatile Integer priority;
    private static volatile String bindCore;

    private ThreadSettings() {
    }

    /**
     * A Linux nice value, -20 to 19.
     */
    public static void setPriority(int value) {
        priority = value;
    }

    /**
     * The priority set, or null when none is.
     */
    public static Integer getPriority() {
        return priority;
    }

    public static void setBindCore(String cores) {
        bindCore = cores;
    }

    public static String getBindCore() {
        return bindCore;
    }
}
