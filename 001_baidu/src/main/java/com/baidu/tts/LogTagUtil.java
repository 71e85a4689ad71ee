package com.baidu.tts;

/**
 * Log tags of the form "name-module", so one module's lines can be told apart.
 */
public class LogTagUtil {

    private LogTagUtil() {
    }

    public static String getTag(String name, String module) {
        // A null or empty module gives the name alone; ("MixPolicy", "42") gives "MixPolicy-42".
        return module == null || module.isEmpty() ? name : name + "-" + module;
    }
}
