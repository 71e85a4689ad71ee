package com.baidu.speech.utils;

import java.io.UnsupportedEncodingException;

/**
 * Base64 text on one line; decode gives null for text that is not Base64.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(byte[] data) {
        try {
            // The basic decoder rejects line breaks and other non-alphabet characters with
            // IllegalArgumentException, which gives null here.
            return java.util.Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String encode(byte[] data, String charset) throws UnsupportedEncodingException {
        // An unknown charset name throws UnsupportedEncodingException. For example, 3 bytes give 4
        // characters.
        return new String(java.util.Base64.getEncoder().encode(data), charset);
    }
}
