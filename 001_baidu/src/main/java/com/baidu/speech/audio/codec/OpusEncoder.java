/*
 * Encodes 16-bit PCM to Opus through static native calls; the instance holds no handle, and
 * createEncode, opusEncode and destroyEncode take none. Byte input is first reinterpreted as
 * shorts in native byte order.
 */
package com.baidu.speech.audio.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OpusEncoder {

    private static final String TAG = OpusEncoder.class.getSimpleName();

    public static final int ENCODE_IN_PACKAGE_SIZE = 1024 * 5;
    public static final int ENCODE_OUT_PACKAGE_SIZE = 1024 * 15;

    private static native void createEncode(int sampleRate);

    private static native void destroyEncode();

    public static native int opusEncode(short[] dataIn, int dataLen,
                                        byte[] dataOut, int packetSize);

    public void initEncode(int sampleRate) {
        createEncode(sampleRate);
    }

    public void releaseEncode() {
        destroyEncode();
    }

    /**
     * Converts all of dataIn regardless of dataLen, which is passed to opusEncode unchanged.
     */
    public int encodebByte(byte[] dataIn, int dataLen, byte[] dataOut, int packetSize) {
        return opusEncode(byteToShortArray(dataIn, 0, dataIn.length), dataLen, dataOut, packetSize);
    }

    /**
     * Reads size / 2 shorts in native order, so 6 bytes yield 3 shorts and an odd last byte is
     * dropped.
     */
    public short[] byteToShortArray(byte[] byteArray, int off, int size) {
        if (size == 0) {
            return new short[0];
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.nativeOrder());
        buffer.put(byteArray, off, size);
        buffer.clear();
        short[] shortArray = new short[size / 2];
        buffer.asShortBuffer().get(shortArray);
        return shortArray;
    }
}
