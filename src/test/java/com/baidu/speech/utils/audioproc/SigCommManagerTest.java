package com.baidu.speech.utils.audioproc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SigCommManagerTest {

    @Test
    public void aTagAfterTheFirstBlockIsFound() {
        SigCommManager manager = SigCommManager.getInstance();
        // 256 bytes of the samples 1 (odd, so no tag header in the first blocks), tagged at 128
        byte[] pcm = new byte[256];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i] = 1;
        }
        // Tag 1234 is placed at byte 128, past the first blocks of the buffer.
        manager.addTagToPcmOnce(pcm, 1234, 128);

        assertEquals(1234, manager.getTagFromPCM(pcm));
    }
}
