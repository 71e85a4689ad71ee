/*
 * Turns an int into its four bytes in a chosen byte order.
 */
package com.baidu.speech.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Byte-level helpers for binary upload payloads.
 */
public final class CFun {

    private CFun() {
    }

    public static byte[] intToByteArray(int value, ByteOrder order) {
        // For example, 1 gives 00 00 00 01 in BIG_ENDIAN.
        return ByteBuffer.allocate(4).order(order).putInt(value).array();
    }
}
