/*
 * Runs the recognition and wake-up upload managers, and the offline record upload, end to end,
 * then reads what the server started by serve wrote under dir. serve points every upload and
 * switch URL at that server before a manager starts. restart and drain reach each manager's
 * private workHandler by reflection and post a marker, so the test waits until queued work has
 * run. session and wakeupSession replay the callbacks a manager receives while a shadowed
 * microphone advances BaseMicInputStream's package index. The managers are singletons, so release
 * stops them and the server after every test.
 */
package com.baidu.speech.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.baidu.speech.IEventListener;
import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.asr.AsrCallbackManager;
import com.baidu.speech.asr.EventManagerAsr;
import com.baidu.speech.audio.BaseMicInputStream;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.example.WavMicrophone;
import com.baidu.speech.utils.DateUtil;
import com.baidu.speech.utils.PreferenceSetting;
import com.baidu.speech.utils.analysis.AnalysisInterceptor;
import com.baidu.speech.utils.analysis.AnalysisUpload;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioSystem;

import stubs.AsrServer;
import stubs.AudioUploadServer;

/**
 * The audio uploads (AsrUploadManager, AudioUploadManager through AudioUploader) and the offline
 * collection's upload (AnalysisInterceptor, AnalysisUpload) against the upload server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioUploadTest {

    /**
     * Holds each test's generated wav files and the directory the server writes into.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same map goes in as both parameter maps of each manager's init; serve fills it with pid
     * and device_id.
     */
    private final Map<String, String> base = new HashMap<>();
    /**
     * Root of what the server has stored; held lists it relative to here, for example "a/1.pcm".
     */
    private Path dir;
    private AudioUploadServer server;

    /**
     * Must run before any manager starts, so its switch request and uploads reach this server
     * rather than the default URLs.
     */
    private void serve(int asrSwitch, int maxUploads) throws Exception {
        base.put("pid", "1");
        base.put("device_id", "device");
        dir = folder.newFolder().toPath();
        server = new AudioUploadServer(0, dir, switches(asrSwitch, maxUploads), AudioUploadServer.DEFAULT_PERMISSIONS);
        AudioUploader.setUrl(server.uploadUrl());
        AudioUploader.setSwitchUrl(server.url());
        AnalysisUpload.getInstance().setUrl(server.analysisUrl());
        // Recording permission for the application, which the microphone tests need under
        // Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Builds the switch answer: sw_multi_hq_audio with asrSwitch, and sw_map_wak_2500 always on,
     * both limited to maxUploads. For example, switches(0, 5) turns recognition uploads off but
     * leaves wake-up uploads on with a limit of 5.
     */
    private static String switches(int asrSwitch, int maxUploads) {
        return "[{\"type\":\"sw_multi_hq_audio\",\"value\":" + asrSwitch + ",\"max_upload_times\":" + maxUploads
                + "},{\"type\":\"sw_map_wak_2500\",\"value\":1,\"max_upload_times\":" + maxUploads + "}]";
    }

    @After
    public void release() {
        // The singletons outlive a test, so leaving them running would carry workers, counts and
        // permission into the next one.
        AsrUploadManager.getInstance().release();
        AudioUploadManager.getInstance().release();
        AnalysisUpload.getInstance().setUploadPermission(false);
        SpeechEventManager.release();
        if (server != null) {
            server.stop();
        }
    }

    /** Waits until the manager's worker has done what was posted to it (the switch request, an upload). */
    private static void drain(Object manager) throws Exception {
        // workHandler is private, hence reflection. A marker posted now runs only after everything
        // already queued on that looper.
        Field handler = manager.getClass().getDeclaredField("workHandler");
        handler.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) handler.get(manager)).post(done::countDown);
        // A stuck worker fails the test after 20 seconds instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /** initSDK's part: the manager starts (again) and has the server's switch answer. */
    private void restart(AsrUploadManager manager) throws Exception {
        // Release first so a manager started by an earlier test begins again and asks the server
        // for its switches anew.
        manager.release();
        manager.init(app, base, base);
        drain(manager);
    }

    private List<String> held() throws Exception {
        // Files.walk is closed by the try. Sorting makes comparisons independent of the order the
        // uploads arrived in.
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).sorted()
                    .collect(Collectors.toList());
        }
    }

    /**
     * Polls without failing on timeout; the caller's next assertion reports a condition that never
     * came true.
     */
    private static void waitFor(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met() && System.currentTimeMillis() < end) {
            // Runs whatever was posted to the main looper while the test thread waits, since
            // nothing else advances it here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Like a supplier of boolean but allowed to throw, so lambdas can call held(), which does file
     * I/O.
     */
    private interface Condition {
        boolean met() throws Exception;
    }

    @Test
    public void aRecognitionsRecordingAndRecordArriveUnderItsSn() throws Exception {
        File speech = folder.newFile("speech.wav");
        WavMicrophone.speak(speech, "hello computer open the door");
        AsrServer asr = new AsrServer(0);
        serve(1, 5);
        // initSDK's steps 2, 4 and 10
        BDSSDKLoader.loadLibraries();
        AnalysisInterceptor.getInstance().externInit(app, "1");
        restart(AsrUploadManager.getInstance());
        // Up to 10 s for AnalysisUpload's upload permission to turn on; a timeout does not fail
        // here.
        waitFor(10000, () -> AnalysisUpload.getInstance().getUploadPermission());
        ShadowAudioRecord.setSource(new WavMicrophone(speech));
        // the manager's worker held until the microphone has closed and its recording thread has
        // cleared the rings
        CountDownLatch go = new CountDownLatch(1);
        // The crash list is not checked in this test; only the hold on the worker matters.
        hold(AsrUploadManager.getInstance(), go, new CopyOnWriteArrayList<>());
        List<String> names = new ArrayList<>();
        List<String> params = new ArrayList<>();
        // Names and params are appended together, so an index found in names picks the matching
        // params entry.
        IEventListener listener = (name, json, data, offset, length) -> {
            names.add(name);
            params.add(json);
        };
        // dec-type and the decoder URL send the recognition to the local AsrServer instead of an
        // online service.
        SpeechEventManager.startAsr(app, new JSONObject().put("pid", 1).put("dec-type", 1)
                .put("decoder-server.url", "http://localhost:" + asr.getPort() + "/asr"), listener);
        waitFor(60000, () -> names.contains("asr.exit"));
        asr.close();
        Field recording = BaseMicInputStream.class.getDeclaredField("sRecording");
        recording.setAccessible(true);
        ((Future<?>) recording.get(null)).get(20, TimeUnit.SECONDS);
        go.countDown();
        // params.toString() is the failure message, so every event's JSON shows up if the error is
        // not 0.
        assertEquals(params.toString(), 0, new JSONObject(params.get(names.indexOf("asr.finish"))).getInt("error"));
        // The session's sn names the server folder its recording and info are stored under.
        String sn = new JSONObject(params.get(names.indexOf("asr.end"))).getString("sn");
        drain(AsrUploadManager.getInstance());
        // The record's upload may finish after the audio upload, so this waits for any file under
        // analysis/.
        waitFor(20000, () -> held().stream().anyMatch(name -> name.startsWith("analysis/")));

        // the session's recording: the microphone's 24 kHz packages from asr.ready to asr.end
        JSONObject info = new JSONObject(new String(Files.readAllBytes(dir.resolve(sn + "/1.json"))))
                .getJSONObject("audio_info");
        assertEquals(sn, info.getString("asr_sn"));
        byte[] microphone = AudioSystem.getAudioInputStream(speech).readAllBytes();
        // Package indexes become byte offsets at 1536 bytes each; start_pkg 3, for example, starts
        // at byte 4608.
        int from = info.getInt("start_pkg") * 1536;
        int to = info.getInt("end_pkg") * 1536;
        // Guards against an empty or truncated upload: the span must cover over half the
        // recording.
        assertTrue(info.toString(), to > from + microphone.length / 2);
        // When end_pkg runs past the wav's end, copyOf pads with zeros up to to - from. For
        // example, a 100000-byte wav with to 101376 gives 1376 trailing zero bytes.
        byte[] sent = Arrays.copyOf(Arrays.copyOfRange(microphone, from, Math.min(to, microphone.length)), to - from);
        assertArrayEquals(sent, Files.readAllBytes(dir.resolve(sn + "/1.pcm")));
        // the session's record, written by the offline collection and sent to the server
        String record = new String(Files.readAllBytes(dir.resolve(held().stream()
                .filter(name -> name.startsWith("analysis/")).findFirst().get())));
        assertEquals(sn, new JSONObject(record.trim()).getString("sn"));
        // The same record is also kept locally in the cache directory's asrwp_records.txt.
        assertTrue(new String(Files.readAllBytes(new File(app.getCacheDir(), "asrwp_records.txt").toPath()))
                .contains(record.trim()));
    }

    @Test
    public void theSwitchAndTheDailyCountRuleTheRecognitionUploads() throws Exception {
        serve(1, 2);
        AsrUploadManager manager = AsrUploadManager.getInstance();
        // two uploads on another day count nothing today
        PreferenceSetting.setString(app, AsrUploadManager.KEY_LATEST_UPLOAD_INFO, "{\"date\":\"2000-01-01\",\"times\":2}");
        restart(manager);
        startMicrophone();
        // "a" becomes today's first upload. The restart before "b" shows that the count survives a
        // manager restart. "b" is the second upload, and "c" is over the limit, so no upload is
        // made, as the final list shows.
        session(manager, "a");
        restart(manager);
        session(manager, "b");
        session(manager, "c");
        // The stored count now carries today's date and stops at 2, although three sessions ran.
        assertEquals(new JSONObject().put("date", DateUtil.getTodayDate()).put("times", 2).toString(),
                PreferenceSetting.getString(app, AsrUploadManager.KEY_LATEST_UPLOAD_INFO, ""));
        // the switch off: no upload, whatever the count
        PreferenceSetting.setString(app, AsrUploadManager.KEY_LATEST_UPLOAD_INFO, "");
        // The server answers with the switch off from now on; the restart makes the manager fetch
        // that answer.
        server.setSwitches(switches(0, 5));
        restart(manager);
        session(manager, "d");
        // Ends the microphone that startMicrophone opened.
        SpeechEventManager.closeMic();

        // Only "a" and "b" reached the server; "c" was over the count and "d" had the switch off.
        assertEquals(Arrays.asList("a/1.json", "a/1.pcm", "b/1.json", "b/1.pcm"), held());
    }

    @Test
    public void aWakeupsRecordingIsUploadedWhenTheRecognitionExits() throws Exception {
        // Recognition uploads are off; only the wake-up switch in the answer is on.
        serve(0, 5);
        AudioUploadManager manager = AudioUploadManager.getInstance();
        manager.release();
        manager.init(app, base, base);
        drain(manager);
        File speech = folder.newFile("speech.wav");
        WavMicrophone.speak(speech, "hello computer open the door");
        ShadowAudioRecord.setSource(new WavMicrophone(speech));
        List<String> wakeups = new ArrayList<>();
        SpeechEventManager.startWakeUp(app, new JSONObject().put("pid", 1).put("words", new JSONArray().put("hello computer")),
                (name, json, data, offset, length) -> wakeups.add(name + " " + json));
        waitFor(30000, () -> wakeups.toString().contains("wp.data"));
        // Drops the "wp.data " prefix to parse the JSON; wakeupTime is compared below with package
        // indexes.
        long wakeupPkg = new JSONObject(wakeups.get(wakeups.size() - 1).substring("wp.data ".length())).getLong("wakeupTime");
        // the record is taken a second after the wake-up (on the device's clock), with the 15
        // packages after the wake-up's
        waitFor(5000, () -> BaseMicInputStream.getPkgIndex() > wakeupPkg + 15);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        drain(manager);
        SpeechEventManager.exitWakeup();
        // Reports a recognition exit with sn "asr-sn" the way the recognizer's callbacks would,
        // which starts the wake-up upload under that sn.
        AsrCallbackManager.getInstance().handleCallback(new EventManagerAsr(app), "asr-sn", 1, 0, "asr.exit", "{}");
        drain(manager);

        JSONObject info = new JSONObject(new String(Files.readAllBytes(dir.resolve("asr-sn/1.json"))))
                .getJSONObject("audio_info");
        assertEquals("hello computer asr-sn", info.getString("wakeup_word") + " " + info.getString("asr_sn"));
        // 157 packages before the wake-up's (from the first) to 15 after it, 1024 bytes each
        assertEquals((Math.min(wakeupPkg, 157) + 15) * 1024, Files.size(dir.resolve("asr-sn/1.pcm")));
    }

    @Test
    public void aNewDayStartsTheDailyCountAgain() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // the device's clock in the zone furthest behind; 26 hours later in local time: the next day
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
            // A limit of 1 per day, so a second session on the same date must not upload.
            serve(1, 1);
            restartBoth();
            AsrUploadManager asr = AsrUploadManager.getInstance();
            AudioUploadManager wakeup = AudioUploadManager.getInstance();
            // An interval of 0 here, restored to 1000 in finally, lets the second wake-up count
            // against the daily limit.
            wakeup.setCollectionInterval(0);
            startMicrophone();
            // Both sessions fall on one date: "a" uploads and "b" is refused by the limit of 1.
            for (String day : new String[] {"a", "b"}) {
                session(asr, day + "-asr");
                wakeupSession(wakeup, day + "-wakeup");
            }
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
            // With the date moved on, the count starts again and "c" uploads.
            session(asr, "c-asr");
            wakeupSession(wakeup, "c-wakeup");
            SpeechEventManager.closeMic();

            assertEquals(Arrays.asList("a-asr/1.json", "a-asr/1.pcm", "a-wakeup/1.json", "a-wakeup/1.pcm",
                    "c-asr/1.json", "c-asr/1.pcm", "c-wakeup/1.json", "c-wakeup/1.pcm"), held());
        } finally {
            // Restores the zone, the interval and the stored count so later tests see the usual
            // state even when an assertion above failed.
            TimeZone.setDefault(zone);
            AudioUploadManager.getInstance().setCollectionInterval(1000);
            PreferenceSetting.setString(app, AsrUploadManager.KEY_LATEST_UPLOAD_INFO, "");
        }
    }

    @Test
    public void releaseDropsThePendingWorkAndEndsTheWorker() throws Exception {
        serve(1, 5);
        restartBoth();
        AsrUploadManager asr = AsrUploadManager.getInstance();
        AudioUploadManager wakeup = AudioUploadManager.getInstance();
        // each worker busy while an exit's upload is queued, then released
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        CountDownLatch go = new CountDownLatch(1);
        // Each worker is stuck inside a posted runnable, so the exit calls below can only queue
        // their uploads.
        Thread asrWorker = hold(asr, go, crashes);
        Thread wakeupWorker = hold(wakeup, go, crashes);
        asr.onAsrExit("sn");
        wakeup.onAsrExitTriggered("sn");
        // Released while the uploads are still queued behind the hold.
        asr.release();
        wakeup.release();
        // Lets both workers leave the hold; they should then drop the queued uploads and end.
        go.countDown();
        asrWorker.join(5000);
        wakeupWorker.join(5000);

        // Comparing with "[]" puts any uncaught exception from a worker into the failure message.
        assertEquals("[]", crashes.toString());
        assertFalse(asrWorker.isAlive());
        assertFalse(wakeupWorker.isAlive());
    }

    /** Both managers started afresh, with no uploads counted today. */
    private void restartBoth() throws Exception {
        // Clears today's count so neither manager starts already at its limit.
        PreferenceSetting.setString(app, AsrUploadManager.KEY_LATEST_UPLOAD_INFO, "");
        restart(AsrUploadManager.getInstance());
        AudioUploadManager wakeup = AudioUploadManager.getInstance();
        // Same steps as restart, repeated inline because restart takes an AsrUploadManager.
        wakeup.release();
        wakeup.init(app, base, base);
        drain(wakeup);
    }

    /** Keeps the manager's worker busy until go; returns the worker. */
    private static Thread hold(Object manager, CountDownLatch go, List<Throwable> crashes) throws Exception {
        Field field = manager.getClass().getDeclaredField("workHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(manager);
        // The looper's thread is the worker, which the caller joins after release.
        Thread worker = handler.getLooper().getThread();
        // Exceptions thrown on the worker land in crashes rather than being lost on a background
        // thread.
        worker.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        CountDownLatch held = new CountDownLatch(1);
        handler.post(() -> {
            // Signals that the runnable is running, so anything posted afterwards queues behind
            // it.
            held.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the worker instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        });
        // Returns only once the worker is inside the hold.
        assertTrue(held.await(20, TimeUnit.SECONDS));
        return worker;
    }

    /** A wake-up (its record taken a second later, on the device's clock), then the recognition's exit. */
    private static void wakeupSession(AudioUploadManager manager, String sn) throws Exception {
        // The current package index is passed, as a string, as the wake-up's position in the
        // audio.
        long pkg = BaseMicInputStream.getPkgIndex();
        manager.onWakeupTriggered("wake-" + sn, "hello computer", String.valueOf(pkg), false, "");
        // Fifteen more packages must arrive after the wake-up before its record is taken.
        waitFor(5000, () -> BaseMicInputStream.getPkgIndex() > pkg + 15);
        // Two seconds on the device's clock is enough to pass the delay the record waits for.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The record is taken on the worker; draining makes sure it exists before the exit is
        // reported.
        drain(manager);
        manager.onAsrExitTriggered(sn);
        drain(manager);
    }

    /** The microphone on (a tone, then silence), until closeMic. */
    private void startMicrophone() throws Exception {
        File tone = folder.newFile("tone.wav");
        WavMicrophone.writeTone(tone, 1000, 440);
        ShadowAudioRecord.setSource(new WavMicrophone(tone));
        SpeechEventManager.startMic(app, new JSONObject(), (name, json, data, offset, length) -> { });
        // Returns once the first package has been read, so sessions have audio to cut from.
        waitFor(5000, () -> BaseMicInputStream.getPkgIndex() > 0);
    }

    /** A recognition session as AsrCallbackManager reports it to the manager: ready, end, exit. */
    private static void session(AsrUploadManager manager, String sn) throws Exception {
        manager.onAsrReady(sn);
        // Taken after onAsrReady; more than 5 packages then arrive before the end, so the
        // recording is not empty.
        long ready = BaseMicInputStream.getPkgIndex();
        waitFor(5000, () -> BaseMicInputStream.getPkgIndex() > ready + 5);
        manager.onAsrEnd(sn);
        manager.onAsrExit(sn);
        // The exit's upload runs on the worker; draining makes held() see its result.
        drain(manager);
    }
}
