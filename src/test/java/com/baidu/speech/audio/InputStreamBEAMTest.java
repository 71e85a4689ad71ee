/*
 * Checks that a limit beyond Integer.MAX_VALUE is reduced modulo the ring buffer length instead of
 * overflowing when it is cast to int.
 */
package com.baidu.speech.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InputStreamBEAMTest {
    @Test
    public void aLimitPastTwoGigabytesKeepsItsRingOffset() {
        InputStreamBEAM beam = new InputStreamBEAM(true);
        beam.init();
        beam.addLimit(3_000_000_000L);
        assertEquals((int) (3_000_000_000L % beam.mBeamBufferLength), beam.getLimit());
    }
}
