package com.baidu.tts;

/**
 * Serial numbers of requests, "base-sequence"; a retry raises the sequence.
 */
public class SnUtils {

    private SnUtils() {
    }

    public static String build(String base, int sequence) {
        return base + "-" + sequence;
    }

    /**
     * The base and the sequence; a serial number without a sequence has sequence "0".
     */
    public static String[] split(String sn) {
        // Splits at the last '-', so a base containing '-' stays whole: "a-b-2" gives "a-b" and
        // "2".
        int index = sn.lastIndexOf('-');
        if (index < 0) {
            return new String[] {sn, "0"};
        }
        return new String[] {sn.substring(0, index), sn.substring(index + 1)};
    }
}
