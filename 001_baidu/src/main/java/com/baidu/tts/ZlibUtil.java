package com.baidu.tts;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Encodes one upload chunk: each chunk is compressed on its own as a zlib (deflate) stream, which
 * the receiving server inflates chunk by chunk.
 */
public class ZlibUtil {

    public static byte[] compress(byte[] data) {
        // A new Deflater per call, so nothing carries over between chunks and each one inflates on
        // its own.
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // Sized a little above the input, since incompressible data comes out slightly larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // Frees the native zlib memory at once instead of leaving it to garbage collection.
        deflater.end();
        return out.toByteArray();
    }
}
