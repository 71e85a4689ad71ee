/*
 * Decodes a stream of length-prefixed Opus packets through a native decoder; init obtains its
 * handle and release frees it. Each packet has an eight-byte header of two big-endian ints, a
 * payload length and a value given to decodeCtrl before that payload is decoded. Output either
 * accumulates in the caller's buffer or, when a callback is set, goes to it packet by packet.
 */
package com.baidu.speech.audio.codec;

import android.util.Log;

public class OpusDecoder extends Decoder {
    private static final String TAG = OpusDecoder.class.getSimpleName();
    /**
     * Zero means no native decoder; release resets it after destroy, so repeated release calls
     * never destroy twice.
     */
    private long mNativeDecoderHandle = 0;

    private int mFrameRate = 0;
    private int mChannels = 0;
    private int mPacketTimeInMs = 0;
    private int mPacketFrameSize = 0;

    public static final int DECODE_PACKAGE_TYPE_SIZE = 4;
    public static final int DECODE_PACKAGE_SIZE = 704;
    public static final int OPUS_PACKAGE_SIZE = 1024 * 15;
    public static final int OPUS_DATA_ERROR = -1001;

    OpusDecoder() {
    }

    public int init(int sampleRate, int channels, int packetTimeInMs) {
        mNativeDecoderHandle = create(sampleRate, channels);
        if (mNativeDecoderHandle == 0) {
            // On failure the other fields stay unchanged and the native error number is returned
            // instead of 0.
            return getErrorNo();
        }
        mFrameRate = sampleRate;
        mChannels = channels;
        mPacketTimeInMs = packetTimeInMs;
        // Integer division comes first: 16000 Hz at 20 ms gives 16 * 20 = 320, while 22050 Hz
        // truncates to 22 per ms and gives 440.
        mPacketFrameSize = (mFrameRate / 1000) * mPacketTimeInMs;
        Log.d(TAG, "init :" + mPacketFrameSize);
        return 0;
    }

    public int decode(byte[] dataIn, int offset, int size, short[] dataOut,
                      int outOffset, int outSize) {
        int size_ = 0;
        int startPos = offset;
        // size is treated as the end position within dataIn
        int endPos = size;
        int len;
        int headSize = 8;
        // The whole header must lie before endPos; e.g. a length of 00 00 00 0A means a ten-byte
        // payload, so that packet spans 18 bytes.
        while (startPos + headSize <= endPos) {
            len = toBigendInt(dataIn, startPos);
            // A negative length comes from a set high bit or the bounds check in toBigendInt, and
            // it aborts the call, discarding the count so far.
            if (len < 0) {
                return OPUS_DATA_ERROR;
            }
            // A payload running past endPos is left undecoded, so only whole packets are consumed.
            if (startPos + headSize + len > endPos) {
                break;
            }
            int range = toBigendInt(dataIn, startPos + 4);
            decodeCtrl(mNativeDecoderHandle, range);
            int outSize_ = decodeShort(mNativeDecoderHandle, dataIn, startPos
                            + headSize, len, dataOut, outOffset + size_,
                    mPacketFrameSize);
            // With a callback size_ never grows, so every packet is decoded at outOffset, handed
            // on, and the method returns 0.
            if (mPacketCallback != null) {
                mPacketCallback
                        .onDecoded(dataOut, outOffset + size_, outSize_);
            } else {
                size_ += outSize_;
            }
            startPos += len + headSize;
        }
        return size_;
    }

    public int decode(byte[] dataIn, int offset, int size, byte[] dataOut,
                      int outOffset, int outSize) {
        int size_ = 0;
        int startPos = offset;
        // size is treated as the end position within dataIn
        int endPos = size;
        int len;
        int headSize = 8;
        while (startPos + headSize <= endPos) {
            len = toBigendInt(dataIn, startPos);
            Log.d(TAG, "len :" + len);
            // Same framing and error rules as the short-output decode.
            if (len < 0) {
                return OPUS_DATA_ERROR;
            }
            if (startPos + headSize + len > endPos) {
                break;
            }

            int range = toBigendInt(dataIn, startPos + 4);
            decodeCtrl(mNativeDecoderHandle, range);
            Log.d(TAG, "inOff:" + startPos + " bufSize:" + len + " outOff:"
                    + outOffset + " size:" + size_);
            int outSize_ = decodeByte(mNativeDecoderHandle, dataIn, startPos
                            + headSize, len, dataOut, outOffset + size_,
                    mPacketFrameSize);
            Log.d(TAG, "dataOut:" + dataOut[3]);
            if (mPacketCallback != null) {
                mPacketCallback
                        .onDecoded(dataOut, outOffset + size_, outSize_);
            } else {
                size_ += outSize_;
            }
            startPos += len + headSize;

            Log.d(TAG, "packetSize" + outSize_);
        }

        return size_;
    }

    /**
     * Frees the native decoder if present and clears the callback; init is needed again to get a
     * new handle.
     */
    public int release() {
        Log.d(TAG, "release :" + mChannels);
        if (mNativeDecoderHandle != 0) {
            destroy(mNativeDecoderHandle);
        }
        mNativeDecoderHandle = 0;
        mPacketCallback = null;
        mFrameRate = 0;
        mChannels = 0;
        return 0;
    }

    /**
     * Reads four bytes big-endian, e.g. 00 00 01 00 gives 256; returns -1 when offset + 3 exceeds
     * the array length.
     */
    private int toBigendInt(byte[] data, int offset) {
        if (offset + 3 > data.length) {
            return -1;
        }
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static native long create(int sampleRate, int channels);

    public static native void destroy(long handle);

    public static native int getErrorNo();

    public static native int decodeShort(long handle, byte[] dataIn,
                                         int offset, int size, short[] dataOut, int outOffset,
                                         int outSize);

    public static native int decodeByte(long handle, byte[] dataIn,
                                        int offset, int size, byte[] dataOut, int outOffset, int outSize);

    public static native void decodeCtrl(long handle, int range);
}
