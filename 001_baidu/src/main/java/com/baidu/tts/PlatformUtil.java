package com.baidu.tts;

/**
 * The platform the SDK reports to its servers.
 */
public class PlatformUtil {

    /**
     * A constant; every device sends the same platform name.
     */
    public static String getPlatform() {
        return "android";
    }
}
