package com.baidu.tts;

/**
 * The platform the SDK reports to its servers.
 */
public class j2 {

    public static String b() {
        return "android";
    }
}
