/*
 * Base decoder that stores the optional packet callback used by subclasses' decode methods.
 */
package com.baidu.speech.audio.codec;

public abstract class Decoder implements IDecoder {
    protected IPacketCallback mPacketCallback = null;

    public void setPacketCallback(IPacketCallback packetCallback) {
        mPacketCallback = packetCallback;
    }
}
