package com.baidu.speech.aec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CycleBufferTest {

    /**
     * Returns count bytes counting up from from; values past 127 wrap, as byte casts do.
     */
    private static byte[] bytes(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    @Test
    public void wrapsAroundAndKeepsTheNewestBytes() {
        // An 8-byte ring with one reader.
        CycleBuffer buffer = new CycleBuffer(8, "t");
        CycleBuffer.CycleReader reader = buffer.reader();
        assertEquals(6, buffer.write(bytes(0, 6), 0, 6));
        byte[] out = new byte[4];
        assertEquals(4, reader.read(out, 0, 4));
        assertArrayEquals(bytes(0, 4), out);
        // 6 more bytes wrap: ring offset 12 % 8 = 4, reader still holds bytes 4..11
        assertEquals(4, buffer.write(bytes(6, 6), 0, 6));
        assertEquals(12, buffer.getLimit());
        byte[] peek = new byte[8];
        // getData copies without moving the reader, so available is still 8 after it.
        assertEquals(8, reader.getData(peek, 0, 8));
        assertEquals(8, reader.available());
        out = new byte[8];
        assertEquals(8, reader.read(out, 0, 8));
        assertArrayEquals(bytes(4, 8), out);
        assertArrayEquals(out, peek);
        assertEquals(0, reader.available());
        // a lapped reader skips to the oldest byte held
        buffer.write(bytes(12, 10), 0, 10);
        assertEquals(8, reader.available());
        assertEquals(8, reader.read(out, 0, 8));
        assertArrayEquals(bytes(14, 8), out);
        // a ring offset maps to the latest position at or before the end: 22 % 8 = 6, so offset 4 is 2 back
        reader.setPosition(4);
        assertEquals(2, reader.available());
    }
}
