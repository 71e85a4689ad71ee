/*
 * Wraps Integer and Long parsing, trimming the text first.
 */
package com.baidu.speech.utils;

/**
 * Number helpers; the parsers give 0 for null or malformed text.
 */
public final class NumUtil {

    private NumUtil() {
    }

    public static int countOnes(int value) {
        return Integer.bitCount(value);
    }

    public static int safeToInt(String value) {
        try {
            // The catch covers null text (NullPointerException from trim) and
            // NumberFormatException, so " 12" gives 12, while "12a" or an out-of-range number
            // gives 0.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static long safeToLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
