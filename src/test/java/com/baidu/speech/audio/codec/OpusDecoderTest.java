/*
 * Checks that both decode overloads, one to shorts and one to bytes, each with room for 320
 * samples, return OPUS_DATA_ERROR for this eight-byte packet. The 5 s timeout fails the test if
 * decoding hangs instead of returning.
 */
package com.baidu.speech.audio.codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpusDecoderTest {
    @Test(timeout = 5000)
    public void aPacketWithANegativeLengthIsADataError() {
        byte[] packet = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xf8, 0, 0, 0, 0};
        OpusDecoder decoder = new OpusDecoder();
        assertEquals(OpusDecoder.OPUS_DATA_ERROR, decoder.decode(packet, 0, packet.length, new short[320], 0, 320));
        assertEquals(OpusDecoder.OPUS_DATA_ERROR, decoder.decode(packet, 0, packet.length, new byte[640], 0, 640));
    }
}
