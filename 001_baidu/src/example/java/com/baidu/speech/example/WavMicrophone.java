/*
 * Treats a WAV file as the device's microphone. The constructor walks the RIFF chunks, rejects any
 * format but 16-bit mono 24 kHz PCM, and keeps the data chunk's bytes. readInByteArray hands those
 * bytes out at playback speed and then silence, while finished reports when the file is used up.
 * position, startNanos and delivered are shared between these two and guarded by the object's
 * lock. writeTone and speak are static helpers that build such files, speak by running flite and
 * sox as child processes.
 */
package com.baidu.speech.example;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A WAV file (PCM, 16-bit, mono, 24 kHz: the rate the SDK records at) as the device's microphone:
 * AudioRecord reads get its samples in real time, then silence.
 */
public class WavMicrophone implements ShadowAudioRecord.AudioRecordSource {
    /**
     * At 2 bytes per sample this is 48000 bytes per second, the rate readInByteArray paces its
     * reads to.
     */
    public static final int SAMPLE_RATE = 24000;
    /** Seconds of silence between the texts that speak is given. */
    public static final int PAUSE_SECONDS = 2;

    private final byte[] pcm;
    /**
     * position is the next unread byte of pcm, startNanos the time of the first read (0 until
     * then), and delivered counts every byte handed out, silence included.
     */
    private int position = 0;
    private long startNanos = 0;
    private long delivered = 0;

    public WavMicrophone(File wav) throws IOException {
        byte[] file = new byte[(int) wav.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(wav))) {
            in.readFully(file);
        }
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        byte[] data = null;
        // Chunks start after the 12-byte RIFF/size/WAVE header, each being a 4-byte id, a 4-byte
        // little-endian size and its body; the loop ends at the data chunk or the file's end.
        for (int at = 12; at + 8 <= file.length && data == null; ) {
            String id = new String(file, at, 4, "US-ASCII");
            int size = b.getInt(at + 4);
            // fmt body offsets: audio format at +8 (1 is PCM), channels at +10, sample rate at +12
            // and bits per sample at +22.
            if (id.equals("fmt ") && (b.getShort(at + 8) != 1 || b.getShort(at + 10) != 1
                    || b.getInt(at + 12) != SAMPLE_RATE || b.getShort(at + 22) != 16)) {
                throw new IOException(wav + ": not a 16-bit mono 24 kHz PCM WAV");
            } else if (id.equals("data")) {
                // The size is clamped to the file's end, so a truncated file still yields the
                // samples it holds.
                data = Arrays.copyOfRange(file, at + 8, Math.min(file.length, at + 8 + size));
            }
            // Chunk bodies are padded to an even length, so a chunk of size 9 advances the cursor
            // by 8 + 9 + 1 = 18.
            at += 8 + size + (size & 1);
        }
        if (data == null) {
            throw new IOException(wav + ": no data chunk");
        }
        pcm = data;
    }

    /** Writes a tone of the given length as a 16-bit mono 24 kHz WAV. */
    public static void writeTone(File wav, int millis, double hz) throws IOException {
        // For example, 500 ms gives 12000 samples, which is 24000 bytes after the 44-byte header.
        int samples = SAMPLE_RATE * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 header bytes plus the data, the byte rate is 48000 and the block
        // align is 2.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        wav.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(b.array());
        }
    }

    /**
     * Speaks the texts with flite (voice kal16) into a 16-bit mono 24 kHz WAV, made with sox, with
     * PAUSE_SECONDS of silence between them.
     */
    public static void speak(File wav, String... texts) throws IOException, InterruptedException {
        wav.getAbsoluteFile().getParentFile().mkdirs();
        List<String> sox = new ArrayList<String>(Collections.singletonList("sox"));
        List<File> spoken = new ArrayList<File>();
        try {
            for (String text : texts) {
                File file = File.createTempFile("flite", ".wav");
                spoken.add(file);
                run("flite", "-voice", "kal16", "-t", text, "-o", file.getPath());
                // Each text but the last is fed to sox as an input command that pads it with
                // PAUSE_SECONDS of trailing silence; sox joins its inputs in order.
                sox.add(spoken.size() < texts.length ? "|sox " + file.getPath() + " -p pad 0 " + PAUSE_SECONDS
                        : file.getPath());
            }
            // These output options resample to 24 kHz mono 16-bit, whatever rate flite produced.
            sox.addAll(Arrays.asList("-r", String.valueOf(SAMPLE_RATE), "-c", "1", "-b", "16", wav.getPath()));
            run(sox.toArray(new String[0]));
        } finally {
            for (File file : spoken) {
                file.delete();
            }
        }
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": exit " + process.exitValue());
        }
    }

    /** True once the whole file has been read. */
    public synchronized boolean finished() {
        return position >= pcm.length;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int count;
        synchronized (this) {
            if (startNanos == 0) {
                startNanos = System.nanoTime();
            }
            // Once the file is used up, count is 0 and the whole request is filled with zeros.
            count = Math.min(sizeInBytes, pcm.length - position);
            System.arraycopy(pcm, position, audioData, offsetInBytes, count);
            Arrays.fill(audioData, offsetInBytes + count, offsetInBytes + sizeInBytes, (byte) 0);
            position += count;
            // The full request is counted, not just the file bytes, so silence is paced like
            // speech.
            delivered += sizeInBytes;
        }
        // due is when the delivered audio would have finished playing; after 4800 bytes it is
        // startNanos + 100 ms.
        long due = startNanos + delivered * 1_000_000_000L / (SAMPLE_RATE * 2);
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                // A caller that reads ahead sleeps until due; one that falls behind is not slowed
                // down.
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // It always reports a full buffer, padded with zeros when needed.
        return sizeInBytes;
    }
}
