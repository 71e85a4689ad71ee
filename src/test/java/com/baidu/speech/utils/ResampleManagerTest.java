/*
 * Resamples a stereo tone from 24 kHz to 16 kHz in ten 32 ms reads. Counting zero crossings per
 * channel then shows that each channel keeps its own pitch after the first read's filter delay,
 * and process fails once the resampler is uninitialized.
 */
package com.baidu.speech.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class ResampleManagerTest {

    /** Sign changes of one channel of interleaved 16-bit audio. */
    private static int crossings(ByteBuffer pcm, int channels, int channel) {
        int count = 0;
        // previous starts as the channel's first sample, so the first comparison never counts; the
        // loop steps one frame, channels * 2 bytes, at a time.
        short previous = pcm.getShort(channel * 2);
        for (int at = channel * 2; at < pcm.limit(); at += channels * 2) {
            short sample = pcm.getShort(at);
            count += (sample < 0) != (previous < 0) ? 1 : 0;
            previous = sample;
        }
        return count;
    }

    @Test
    public void stereoToneAt24kKeepsLengthAndPitchOfEachChannelAt16k() {
        ResampleManager resampler = new ResampleManager();
        // 768 stereo frames of 4 bytes make the 3072-byte input, and the 2/3 rate ratio gives 512
        // frames, or 2048 bytes, out.
        resampler.resampleInit(2, 24000, 16000);
        // 10 reads of 32 ms: 768 stereo frames in, 512 out; 1 kHz left, 2 kHz right
        ByteBuffer out = ByteBuffer.allocate(10 * 2048).order(ByteOrder.LITTLE_ENDIAN);
        for (int read = 0; read < 10; read++) {
            ByteBuffer in = ByteBuffer.allocate(3072).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 768; i++) {
                double t = (read * 768 + i) / 24000.0;
                in.putShort((short) (8000 * Math.sin(2 * Math.PI * 1000 * t)));
                in.putShort((short) (8000 * Math.sin(2 * Math.PI * 2000 * t)));
            }
            byte[] frame = new byte[2048];
            assertEquals(0, resampler.resampleProcess(in.array(), frame));
            out.put(frame);
        }
        resampler.resampleUninit();
        // the last 9 reads (the first holds the filter's delay): 4608 samples = 0.288 s
        ByteBuffer steady = ByteBuffer.wrap(out.array(), 2048, 9 * 2048).slice().order(ByteOrder.LITTLE_ENDIAN);
        // A 1 kHz tone over 0.288 s has 288 cycles, which is 576 crossings, while the 2 kHz
        // channel has 1152. The deltas allow about 1 percent.
        assertEquals(576, crossings(steady, 2, 0), 6);
        assertEquals(1152, crossings(steady, 2, 1), 12);
        // After resampleUninit, process returns -1 instead of 0.
        assertEquals(-1, resampler.resampleProcess(new byte[3072], new byte[2048]));
    }
}
