/*
 * Contract for packet decoders. Callers init with a sample rate, channel count and packet
 * duration, then decode into short or byte output or receive each packet through IPacketCallback,
 * then release.
 */
package com.baidu.speech.audio.codec;

public interface IDecoder {
    interface IPacketCallback {
        void onDecoded(short[] data, int offset, int size);

        void onDecoded(byte[] data, int offset, int size);
    }

    void setPacketCallback(IPacketCallback packetCallback);

    int init(int sampleRate, int channels, int packetTimeInMs);

    int decode(byte[] dataIn, int offset, int size, short[] dataOut,
               int outOffset, int outSize);

    int decode(byte[] dataIn, int offset, int size, byte[] dataOut,
               int outOffset, int outSize);

    int release();
}
