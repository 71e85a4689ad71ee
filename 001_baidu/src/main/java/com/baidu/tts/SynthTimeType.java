package com.baidu.tts;

/**
 * The mode a synthesis ran in, as the statistics record it.
 */
public enum SynthTimeType {
    OFFLINE,
    ONLINE,
    /**
     * The names appear in the log through toString, so renaming one changes the log lines.
     */
    MIX
}
