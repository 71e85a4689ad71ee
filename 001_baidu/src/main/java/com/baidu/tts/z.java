package com.baidu.tts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An int as four bytes in the given byte order.
 */
public class z {

    public static byte[] a(int value, ByteOrder order) {
        return ByteBuffer.allocate(4).order(order).putInt(value).array();
    }
}
