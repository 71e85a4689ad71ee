/*
 * Checks that log files reach LogCollectionServer, which stores each upload in the temporary
 * received directory. setUp writes 2500 seeded random bytes to tts.log in the TTS directory, so
 * what arrives can be compared byte for byte with content. One test goes through initTts with log
 * upload enabled. The other drives SpeechLogUploader directly and reads the state and byte count
 * its callback reports for each outcome. Uploads finish on another thread, so the helpers poll
 * with sleeps.
 */
package com.baidu.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.LogCollectionServer;

@RunWith(RobolectricTestRunner.class)
public class SpeechLogUploaderTest {

    private Path received;
    private LogCollectionServer server;
    private File log;
    /**
     * setUp fills this from a Random seeded with 7, so each run writes the same bytes.
     */
    private final byte[] content = new byte[2500];

    @Before
    public void setUp() throws Exception {
        received = Files.createTempDirectory("received");
        server = new LogCollectionServer(0, received);
        SpeechSynthesizer.getInstance().setContext(RuntimeEnvironment.getApplication());
        File dir = new File(TtsFileUtils.getTtsDirectory());
        dir.mkdirs();
        log = new File(dir, "tts.log");
        new Random(7).nextBytes(content);
        Files.write(log.toPath(), content);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 100 times at 100 ms intervals, about ten seconds in all. It returns the bytes of
     * the first received file, or null if nothing arrived.
     */
    private byte[] awaitReceived() throws Exception {
        for (int i = 0; i < 100; i++) {
            File[] files = received.toFile().listFiles();
            if (files.length > 0) {
                return Files.readAllBytes(files[0].toPath());
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Resolves every symlink under /proc/self/fd and compares each target with the file's
     * canonical path. A descriptor that closes during the scan makes readSymbolicLink throw, and
     * that entry is skipped.
     */
    private static boolean isOpen(File file) throws Exception {
        String path = file.getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(path)) {
                    return true;
                }
            } catch (IOException closedMeanwhile) {
            }
        }
        return false;
    }

    @Test
    public void initTtsWithUploadLogUploadsTheLogFile() throws Exception {
        SpeechSynthesizer synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setParam("ENABLE_UPLOAD_LOG", "1");
        synthesizer.setParam("LOG_COLLECTION_URL", server.url());
        synthesizer.setAppId("12345");
        synthesizer.initTts(TtsMode.MIX);
        // Upload is switched off right after init, so the singleton stops uploading for later
        // tests that use it.
        synthesizer.setParam("ENABLE_UPLOAD_LOG", "0");

        assertArrayEquals(content, awaitReceived());
        // Deletion follows the upload, so the test waits up to five seconds, in 100 ms steps, for
        // the file to disappear.
        for (int i = 0; i < 50 && log.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse("uploaded log deleted", log.exists());
    }

    @Test
    public void uploadReportsEachOutcome() throws Exception {
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        // The callback turns each outcome into "state bytes". The queue lets the test wait up to
        // ten seconds for each result in turn.
        SpeechLogUploader uploader = new SpeechLogUploader(7, (state, bytes, msg, slot) -> results.add(state + " " + bytes));
        LogSlot slot = new LogSlot(0);
        slot.setFileName(log.getPath());
        LogSlot missing = new LogSlot(1);
        missing.setFileName(log.getPath() + ".gone");
        LogSlot unreadable = new LogSlot(2);
        try {
            // The expected states are: a null slot gives -3, a missing file -1, an unreadable file
            // -2, a refused upload also -2, an unreachable server -4, and success 0 with the full
            // 2500 bytes.
            uploader.scheduleUpload(null, 0);
            assertEquals("-3 0", results.poll(10, TimeUnit.SECONDS));
            uploader.scheduleUpload(missing, 0);
            assertEquals("-1 0", results.poll(10, TimeUnit.SECONDS));
            // This file opens, but reading it at offset 0 fails with an I/O error.
            unreadable.setFileName("/proc/self/mem");
            uploader.scheduleUpload(unreadable, 0);
            assertEquals("read error", "-2 0", results.poll(10, TimeUnit.SECONDS));

            // The serial number in this URL's query is not the upload's, so the server refuses the
            // upload once it has read it all.
            ServerUrl.LOG_COLLECTION_SERVER.setUrl(server.url() + "?sn=other");
            uploader.scheduleUpload(slot, 0);
            assertEquals("refused by the server", "-2 0", results.poll(10, TimeUnit.SECONDS));
            // After stop, the URL set next points at a server that no longer answers.
            server.stop();
            ServerUrl.LOG_COLLECTION_SERVER.setUrl(server.url());
            uploader.scheduleUpload(slot, 0);
            assertEquals("no server", "-4 0", results.poll(10, TimeUnit.SECONDS));

            // A new server is started and its url set, because the stopped server's url no longer
            // answers.
            server = new LogCollectionServer(0, received);
            ServerUrl.LOG_COLLECTION_SERVER.setUrl(server.url());
            uploader.scheduleUpload(slot, 0);
            assertEquals("0 " + content.length, results.poll(10, TimeUnit.SECONDS));
            assertArrayEquals(content, awaitReceived());
            // The uploader must have closed tts.log after reading it.
            assertFalse("log file left open", isOpen(log));
        } finally {
            // Released in finally, so this happens even when an assertion fails.
            uploader.release();
        }
    }
}
