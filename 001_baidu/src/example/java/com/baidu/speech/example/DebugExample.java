package com.baidu.speech.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.debug.BosUploader;
import com.baidu.speech.debug.DebugController;
import com.baidu.speech.upload.AudioUploader;
import com.baidu.speech.upload.SwitchRequest;
import com.baidu.speech.utils.ConfigUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.ObjectStoreServer;
import stubs.SwitchServer;

/**
 * The speech SDK's debug mode, as an app meets it: initSDK with the switch server stand-in serving
 * the debug switch on and the object store stand-in running, a microphone session whose audio the
 * SDK dumps, the upload round that sends the dumps and a zip of the SDK's log to the store, then the
 * debug switch off. On the device stand-in: stubs/bin/device com.baidu.speech.example.DebugExample
 * It prints what arrived in the store (target/object-store) and whether each dump arrived unchanged.
 */
public class DebugExample {
    /**
     * Seconds between debug uploads, sent in the switch as debug_interval; the waits below are
     * sized from it.
     */
    private static final int INTERVAL = 6;

    public static void main(String[] args) throws Exception {
        Path storeDir = Paths.get("target/object-store");
        // The store starts empty, so every object listed and counted later comes from this run.
        deleteAll(storeDir);
        ObjectStoreServer store = new ObjectStoreServer(ObjectStoreServer.DEFAULT_PORT, storeDir);
        // Debug mode is on from the first switch request.
        SwitchServer switches = new SwitchServer(SwitchServer.DEFAULT_PORT, debugSwitch(1));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // The app points the SDK at the servers on this machine and initialises it.
        AudioUploader.setSwitchUrl(switches.url());
        BosUploader.getInstance().setEndPoint(store.endpoint());
        System.out.println("initSDK " + initSdk(app, "debug-example"));
        // The dump path is empty until debug mode has started, so both are waited for.
        waitFor(() -> DebugController.getInstance().isRunning() && !ConfigUtil.getDebugPath().isEmpty(), 10000);
        System.out.println("debug mode " + (DebugController.getInstance().isRunning() ? "on" : "off")
                + ", dumps in " + ConfigUtil.getDebugPath());

        micSession(app);
        // the microphone's last frame is written just after it stops
        Thread.sleep(500);
        // Taken after the microphone's last frame is written, to compare by name and MD5 with what
        // reaches the store.
        Map<String, String> dumps = md5s(Paths.get(ConfigUtil.getDebugPath()));
        System.out.println("dumped " + dumps.keySet());
        // Done once the store holds a zip, the log, and more objects than there were dumps; at
        // most (6 + 10) s = 16 s.
        waitFor(() -> md5s(storeDir).keySet().stream().filter(k -> k.endsWith(".zip")).count() > 0
                && md5s(storeDir).size() > dumps.size(), (INTERVAL + 10) * 1000);
        // Gives a last upload time to land before the listing.
        Thread.sleep(500);
        Map<String, String> stored = md5s(storeDir);
        System.out.println("in the store:");
        for (Map.Entry<String, String> object : stored.entrySet()) {
            // Store keys carry a folder prefix, so dumps are matched by file name; an object whose
            // name is no dump gets no note.
            String name = Paths.get(object.getKey()).getFileName().toString();
            String note = !dumps.containsKey(name) ? ""
                    : dumps.get(name).equals(object.getValue()) ? "  same bytes as the dump" : "  DIFFERS from the dump";
            System.out.println("  " + object.getKey() + "  " + storeDir.resolve(object.getKey()).toFile().length()
                    + " bytes" + note);
            if (name.endsWith(".zip")) {
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(storeDir.resolve(object.getKey())))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        // readAllBytes stops at the end of the current entry, so each entry's
                        // lines are counted apart.
                        long lines = new String(zip.readAllBytes()).lines().count();
                        System.out.println("    " + entry.getName() + "  " + lines + " log lines");
                    }
                }
            }
        }

        // The server turns debug mode off; the SDK's next switch request hears it.
        switches.setSwitches(debugSwitch(0));
        // Asks at once instead of waiting for the SDK's own next request.
        SwitchRequest.getInstance().requestSwitch();
        waitFor(() -> !DebugController.getInstance().isRunning(), 10000);
        System.out.println("debug mode " + (DebugController.getInstance().isRunning() ? "on" : "off"));
        micSession(app);
        // One interval plus 2 s, 8 s: a debug mode still running would have uploaded again, so 0
        // new objects shows it stopped.
        Thread.sleep((INTERVAL + 2) * 1000);
        System.out.println("new in the store after another mic session and " + (INTERVAL + 2) + " s: "
                + (md5s(storeDir).size() - stored.size()));
        switches.stop();
        store.stop();
    }

    /**
     * A one-element JSON array; value 1 turns debug mode on, 0 off.
     */
    private static String debugSwitch(int value) throws Exception {
        return "[" + new JSONObject().put("type", "sw_sdk_debug_raw").put("value", value)
                .put("debug_interval", INTERVAL).put("debug_duration", 10).put("bucket", "sdk-debug")
                .put("bos_path", "example").put("dump_path", "/debug_dump") + "]";
    }

    /** Two seconds of a tone through the SDK's microphone. */
    private static void micSession(Application app) throws Exception {
        File wav = new File("target/debug-example.wav");
        WavMicrophone.writeTone(wav, 2000, 440);
        WavMicrophone microphone = new WavMicrophone(wav);
        ShadowAudioRecord.setSource(microphone);
        SpeechEventManager.startMic(app, new JSONObject(), (name, params, data, offset, length) ->
                System.out.println(name + " " + params));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return microphone.finished();
        }, 5000);
        SpeechEventManager.closeMic();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The MD5 of each file under dir, by its path relative to dir. */
    private static Map<String, String> md5s(Path dir) {
        // Sorted by path, so the listing comes out in a stable order.
        Map<String, String> result = new TreeMap<>();
        if (!Files.isDirectory(dir)) {
            return result;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // The cast lets for-each walk the stream; the try closes it.
            for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(p));
                // Sign 1 keeps the digest positive, and %032x pads leading zeros so every MD5 has
                // 32 hex digits.
                result.put(dir.relativize(p).toString(), String.format("%032x", new BigInteger(1, digest)));
            }
        } catch (Exception e) {
            // a file went away while being read: the next look finds it gone
        }
        return result;
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Returns on the condition or on timeout without saying which; callers print the state
     * afterwards.
     */
    private static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static void deleteAll(Path dir) throws Exception {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // Reverse path order deletes children before their folders; a failed delete is
                // ignored.
                paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** initSDK as the examples' app calls it: pid 1, the device id, the OTA folders in its files. */
    static int initSdk(Application app, String deviceId) {
        // Package-private: UploadExample initialises the SDK through it too.
        Map<String, String> base = new HashMap<>();
        base.put("pid", "1");
        base.put("device_id", deviceId);
        String files = app.getFilesDir().getPath();
        Map<String, String> ota = new HashMap<>();
        ota.put("ota_url", "http://localhost/ota");
        ota.put("ota_root", files + "/ota");
        ota.put("ota_update_path", files + "/ota/update");
        ota.put("ota_buildin_path", files + "/ota/buildin");
        return SpeechEventManager.initSDK(app,
                new SpeechEventManager.SDKConfig.Builder().setAsrParamMap(base).setOtaParamMap(ota).build());
    }
}
