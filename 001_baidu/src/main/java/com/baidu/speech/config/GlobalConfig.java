/*
 * Holds global constants: a 24000 Hz recording rate, a fixed app key, a device-ID flag, and two
 * maps keyed "vad" and "aec", one giving model file names, the other preset asset paths.
 */
package com.baidu.speech.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 全局配置
 */
public class GlobalConfig {

    /**
     * 录音采样率
     */
    public static final int RECORD_SAMPLE_RATE = 24000;
    // 全局固定app_key
    public static final String FIXED_APP_KEY = "com.baidu.open.llm";
    // 是否使用固定设备ID
    public static final boolean FIXED_DEVICE_ID = true;

    public static final Map<String, String> OTA_ALGO_MAP = new HashMap<String, String>() {{
        put("vad", "vad.pkg");
        put("aec", "aec.mdl");
    }};

    public static final Map<String, String> PRESET_ALGO_PATH_MAP = new HashMap<String, String>() {{
        put("vad", "assets:///vad.pkg");
        put("aec", "assets:///aec.mdl");
    }};
}
