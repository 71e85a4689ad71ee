/*
 * Checks the echo-canceller singleton's init and process. With an existing model file, init
 * succeeds and process fills both output buffers. With a null path, init fails and process returns
 * -1 without touching the audio.
 */
package com.baidu.speech.spil.sdk.aec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AecManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void initWithModelThenProcessWritesBothPaths() throws Exception {
        AecManager aec = AecManager.getInstance();
        assertTrue(aec.init(folder.newFile("aec.mdl").getPath(), false, 1));
        byte[] mic = new byte[1024];
        for (int i = 0; i < mic.length; i += 2) {
            // Only the odd byte of each 2-byte pair is set, and the even one stays 0. For example,
            // i=0 gives mic[1]=-32 and i=62 gives mic[63]=30, so the values run through -32..30
            // and then repeat.
            mic[i + 1] = (byte) (i % 64 - 32);
        }
        byte[] asr = mic.clone();
        byte[] wakeup = new byte[1024];
        // asr goes in already holding the microphone bytes and wakeup goes in empty. The result
        // equals the 1024 bytes passed as the length.
        assertEquals(1024, aec.process(asr, wakeup, 0, 1024, 0, 0));
        aec.free();
        // no playback reference: the echo canceller's output is the microphone
        assertArrayEquals(mic, asr);
        assertArrayEquals(mic, wakeup);
    }

    @Test
    public void initWithoutModelFailsAndProcessLeavesTheAudio() {
        AecManager aec = AecManager.getInstance();
        assertFalse(aec.init(null, false, 1));
        byte[] asr = {1, 2, 3, 4};
        assertEquals(-1, aec.process(asr, new byte[4], 0, 4, 0, 0));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, asr);
    }
}
