/*
 * Converts between 16-bit PCM samples and bytes, using the platform's native byte order for both
 * directions.
 */
package com.baidu.speech.aec.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utility {
    public static byte[] shortToByteArray(short[] shortArray) {
        int length = shortArray.length;

        // scratch buffer in native byte order
        ByteBuffer byteBuffer = ByteBuffer.allocate(length * 2);
        byteBuffer.clear();
        byteBuffer.order(ByteOrder.nativeOrder());

        for (int i = 0; i < length; i++) {
            // The absolute putShort never moves the position, so the preceding clear has no effect
            // on the result.
            byteBuffer.putShort(i * 2, shortArray[i]);
        }

        return byteBuffer.array();
    }

    public static short[] byteToShortArray(byte[] byteArray, int off, int size) {

        if (size == 0) {
            return new short[0];
        }

        // scratch buffer in native byte order
        ByteBuffer byteBuffer = ByteBuffer.allocate(size);
        byteBuffer.order(ByteOrder.nativeOrder());

        byteBuffer.put(byteArray, off, size);
        // clear rewinds the position to 0 so the short view starts at the first copied byte.
        byteBuffer.clear();

        // An odd size drops the trailing byte, e.g. size 5 gives 2 shorts.
        short[] shortArray = new short[size / 2];
        byteBuffer.asShortBuffer().get(shortArray);

        return shortArray;
    }
}
