/*
 * Drives debug mode by feeding switch JSON to SwitchPersistence and watching the folder of a local
 * ObjectStoreServer for uploaded dumps. setUp sets the app context, creates the DebugController
 * singleton and points BosUploader at the store. Each test turns the switch on and writes a random
 * dump into the debug path; waitForObjects then lists what the store saved. tearDown turns the
 * switch off and restores the controller as the uploader's listener, then restores the log level,
 * because these singletons outlive the test.
 */
package com.baidu.speech.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.upload.SwitchPersistence;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubs.ObjectStoreServer;

/** Debug mode: the switch starts and stops DebugController, whose dumps go to the store. */
@RunWith(RobolectricTestRunner.class)
public class DebugControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ObjectStoreServer store;
    /**
     * Saved in setUp because turning debug on changes the process-wide log level.
     */
    private int logLevel;

    @Before
    public void setUp() throws Exception {
        SpeechEventManager.sAppContext = RuntimeEnvironment.getApplication();
        logLevel = LogUtil.getLogLevel();
        DebugController.getInstance();
        store = new ObjectStoreServer(0, folder.getRoot().toPath());
        // Port 0 gives a free port; the store writes each object as a file under the temp folder,
        // at its object key.
        BosUploader.getInstance().setEndPoint(store.endpoint());
    }

    @After
    public void tearDown() {
        // Switching off stops any running session, so the next test begins idle.
        SwitchPersistence.getInstance().updateSwitch(debugSwitch(0));
        // One test replaces the listener; this puts the controller back.
        BosUploader.getInstance().setUploadListener(DebugController.getInstance());
        store.stop();
        LogUtil.setLogLevel(logLevel);
    }

    @Test
    public void withDebugOnADumpArrivesInTheStoreUnchanged() throws Exception {
        SwitchPersistence.getInstance().updateSwitch(debugSwitch(1));
        assertTrue(DebugController.getInstance().isRunning());
        // Debug mode raises the log level to 2.
        assertEquals(2, LogUtil.getLogLevel());
        File dump = new File(ConfigUtil.getDebugPath(), "mic_resample.pcm");
        byte[] audio = dump(dump);

        List<Path> stored = waitForObjects(5000);
        assertEquals(1, stored.size());
        // The key is the bucket sdk-debug, the bos_path t, a per-round directory aud_rec_N, then
        // the dump's file name.
        assertTrue(stored.get(0).toString(), stored.get(0).toString().matches("sdk-debug/t/aud_rec_\\d+/mic_resample.pcm"));
        assertArrayEquals(audio, Files.readAllBytes(folder.getRoot().toPath().resolve(stored.get(0))));
        // After a successful upload the local dump is deleted.
        assertFalse(dump.exists());
    }

    @Test
    public void withDebugOffNoUploadStarts() throws Exception {
        SwitchPersistence.getInstance().updateSwitch(debugSwitch(1));
        // On then off: the controller must have stopped, so a dump written afterwards stays local
        // and nothing reaches the store within 2.5 s.
        SwitchPersistence.getInstance().updateSwitch(debugSwitch(0));
        assertFalse(DebugController.getInstance().isRunning());
        File dump = new File(ConfigUtil.getDebugPath(), "mic_resample.pcm");
        dump(dump);

        assertEquals(0, waitForObjects(2500).size());
        assertTrue(dump.exists());
    }

    @Test
    public void withTheStoreDownTheFailureIsHeardAndTheFileKeptForTheRetry() throws Exception {
        // Keeps the port so that the store can be restarted at the endpoint the uploader already
        // holds.
        int port = Integer.parseInt(store.endpoint().replaceAll(".*:", ""));
        store.stop();
        List<String> heard = new CopyOnWriteArrayList<>();
        BosUploader.getInstance().setUploadListener((status, slot) -> {
            // Records the status and whether the file still exists at callback time, then forwards
            // to the controller so that its retry handling still runs.
            heard.add(status + " " + new File(slot.getFileName()).exists());
            DebugController.getInstance().onUploadResult(status, slot);
        });
        SwitchPersistence.getInstance().updateSwitch(debugSwitch(1));
        byte[] audio = dump(new File(ConfigUtil.getDebugPath(), "mic_resample.pcm"));
        long end = System.currentTimeMillis() + 5000;
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Exactly one failure is heard, status -1, and the file is still there.
        assertEquals("[-1 true]", heard.toString());

        // the store is back before the retry, 5 s later (on the device's clock)
        store = new ObjectStoreServer(port, folder.getRoot().toPath());
        // Advancing Robolectric's clock by 5 s brings the retry due without real waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        List<Path> stored = waitForObjects(3000);
        assertEquals(1, stored.size());
        assertArrayEquals(audio, Files.readAllBytes(folder.getRoot().toPath().resolve(stored.get(0))));
        // The retry succeeds with 200, and by then the file has been removed.
        assertEquals("[-1 true, 200 false]", heard.toString());
    }

    @Test
    public void aRestartedSessionCountsItsRoundsFromZero() throws Exception {
        SwitchPersistence.getInstance().updateSwitch(debugSwitch(1));
        // a round ends, then the session stops and starts again
        int round = rounds();
        long end = System.currentTimeMillis() + 5000;
        // Waits until mloopCount changes, that is, until at least one round has ended, or until 5
        // s pass.
        while (rounds() == round && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        SwitchPersistence.getInstance().updateSwitch(debugSwitch(0));
        SwitchPersistence.getInstance().updateSwitch(debugSwitch(1));
        dump(new File(ConfigUtil.getDebugPath(), "mic_resample.pcm"));

        // After the restart the directory is aud_rec_0, so the count was reset despite the earlier
        // round.
        assertEquals("[sdk-debug/t/aud_rec_0/mic_resample.pcm]", waitForObjects(5000).toString());
    }

    @Test
    public void withTheSwitchOffAnUploadFailsToTheListener() throws Exception {
        SwitchPersistence.getInstance().updateSwitch(debugSwitch(0));
        // as started with the switch off: no client
        Constructor<BosUploader> start = BosUploader.class.getDeclaredConstructor();
        start.setAccessible(true);
        BosUploader uploader = start.newInstance();
        List<Integer> heard = new CopyOnWriteArrayList<>();
        uploader.setUploadListener((status, slot) -> heard.add(status));
        // The slot is queued after prepareUpload; with the switch off, the listener must hear
        // status -1.
        uploader.prepareUpload();
        UploadSlot slot = new UploadSlot(0);
        slot.setFileName(folder.newFile("a.pcm").getPath());
        slot.setUploadDir("t/a.pcm");
        uploader.addUploadFiles(slot);
        long end = System.currentTimeMillis() + 5000;
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("[-1]", heard.toString());
        // Stops this private uploader, since tearDown only touches the shared one.
        uploader.stopUpload();
    }

    private static String debugSwitch(int value) {
        // The sw_sdk_debug_raw value 1 or 0 toggles debug. bucket and bos_path form the start of
        // the object key, and dump_path names the local dump folder.
        return "{\"switch\":[{\"type\":\"sw_sdk_debug_raw\",\"value\":" + value + ",\"debug_interval\":1,"
                + "\"debug_duration\":10,\"bucket\":\"sdk-debug\",\"bos_path\":\"t\",\"dump_path\":\"/debug_test\"}]}";
    }

    /** The upload rounds the session has ended. */
    private static int rounds() throws Exception {
        // Reads the private counter by reflection from the singleton.
        Field field = DebugController.class.getDeclaredField("mloopCount");
        field.setAccessible(true);
        return field.getInt(DebugController.getInstance());
    }

    /** Writes an engine's audio dump. */
    private static byte[] dump(File file) throws Exception {
        // 3200 random bytes, so that a stored object can be compared byte for byte with what was
        // written.
        byte[] audio = new byte[3200];
        new Random().nextBytes(audio);
        Files.write(file.toPath(), audio);
        return audio;
    }

    /** The objects in the store after the given time, or as soon as there is one. */
    private List<Path> waitForObjects(long millis) throws Exception {
        Path root = folder.getRoot().toPath();
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms and returns on the first non-empty listing, or once the time is up.
        while (true) {
            try (Stream<Path> paths = Files.walk(root)) {
                List<Path> objects = paths.filter(Files::isRegularFile).map(root::relativize).collect(Collectors.toList());
                if (!objects.isEmpty() || System.currentTimeMillis() > end) {
                    // Sleeps 200 ms before returning the listing already taken.
                    Thread.sleep(200);
                    return objects;
                }
            }
            Thread.sleep(50);
        }
    }
}
