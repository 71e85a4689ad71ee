package com.baidu.speech.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.baidu.speech.IEventListener;

import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.upload.AudioUploader;
import com.baidu.speech.utils.analysis.AnalysisUpload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioSystem;

import stubs.AsrServer;
import stubs.AudioUploadServer;

/**
 * The speech SDK's audio upload and offline collection, as an app meets them: the upload server
 * stand-in (port 8799, target/audio-upload) serving the audio switches and the upload permission,
 * initSDK with the SDK pointed at it, then a recognition as AsrExample runs it (same arguments).
 * After asr.exit the SDK uploads the session's recording (AsrUploadManager) and its record
 * (AnalysisInterceptor, AnalysisUpload); the example lists what the server holds and checks the
 * recording against the microphone's (the WAV's) packages. With --wakeup, a wake-up on "hello
 * computer" comes first and the recognition follows it from the wake-up's package (wakeupTime), as
 * an app runs them; the device's clock runs along, and the wake-up audio is uploaded too. On the
 * device stand-in:
 * stubs/bin/device com.baidu.speech.example.UploadExample [FILE.wav] [--dec-type=1|4] [--wakeup]
 */
public class UploadExample {

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get("target/audio-upload");
        // The folder is emptied first, so the listing shows only this run's uploads.
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        AudioUploadServer server = new AudioUploadServer(AudioUploadServer.DEFAULT_PORT, dir,
                AudioUploadServer.DEFAULT_SWITCHES, AudioUploadServer.DEFAULT_PERMISSIONS);

        // The app points the SDK at the server on this machine and initialises it.
        AudioUploader.setUrl(server.uploadUrl());
        AudioUploader.setSwitchUrl(server.url());
        AnalysisUpload.getInstance().setUrl(server.analysisUrl());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("initSDK " + DebugExample.initSdk(app, "upload-example"));

        // The first non-flag argument is the WAV; otherwise target/asr-example.wav, the file
        // AsrExample writes when given none.
        File wav = new File(Arrays.stream(args).filter(a -> !a.startsWith("--")).findFirst()
                .orElse("target/asr-example.wav"));
        if (Arrays.asList(args).contains("--wakeup")) {
            // The speech is written only when no file was given.
            wakeupThenRecognition(app, wav, !Arrays.stream(args).anyMatch(a -> !a.startsWith("--")));
        } else {
            // Gets the same arguments, so --dec-type and the file reach it unchanged.
            AsrExample.main(args);
        }
        // Read only after the run, since without a file the WAV is written during it.
        byte[] microphone = AudioSystem.getAudioInputStream(wav).readAllBytes();
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for both an analysis record and a .pcm recording.
        while (!(list(dir).stream().anyMatch(p -> p.startsWith("analysis")) && list(dir).stream().anyMatch(p -> p.endsWith(".pcm")))
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        System.out.println("the upload server holds (" + dir + "):");
        for (String name : list(dir)) {
            Path file = dir.resolve(name);
            String note = "";
            if (name.endsWith(".json") || name.endsWith(".txt")) {
                note = "  " + new String(Files.readAllBytes(file)).trim();
            } else if (name.endsWith(".pcm") && Files.readString(dir.resolve(name.replace(".pcm", ".json"))).contains("wakeup_word")) {
                note = "  " + Files.size(file) + " bytes of the wake-up's audio (16 kHz)";
            } else if (name.endsWith(".pcm")) {
                JSONObject info = new JSONObject(new String(Files.readAllBytes(dir.resolve(name.replace(".pcm", ".json")))))
                        .getJSONObject("audio_info");
                // 1536 bytes (32 ms at 24 kHz) of the microphone per package, silence after the file
                int from = info.getInt("start_pkg") * 1536;
                // The min clamps packages past the end of the file to nothing.
                byte[] sent = Arrays.copyOfRange(microphone, Math.min(from, microphone.length),
                        Math.min(info.getInt("end_pkg") * 1536, microphone.length));
                // copyOf pads with zeros to the full package length: the silence after the file.
                sent = Arrays.copyOf(sent, info.getInt("end_pkg") * 1536 - from);
                note = "  " + Files.size(file) + " bytes, "
                        + (Arrays.equals(sent, Files.readAllBytes(file)) ? "the same bytes as" : "NOT the same bytes as")
                        + " the microphone's packages " + info.getInt("start_pkg") + "-" + info.getInt("end_pkg");
            }
            System.out.println("  " + name + note);
        }
        server.stop();
    }

    /** A wake-up on "hello computer", then the recognition that follows it, until asr.exit. */
    private static void wakeupThenRecognition(Application app, File wav, boolean speak) throws Exception {
        if (speak) {
            WavMicrophone.speak(wav, "hello computer open the door");
        }
        AsrServer asrServer = new AsrServer(AsrServer.DEFAULT_PORT);
        ShadowAudioRecord.setSource(new WavMicrophone(wav));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicBoolean exited = new AtomicBoolean();
        IEventListener listener = new IEventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                System.out.println(name + " " + params);
                try {
                    if (name.equals("wp.data")) {
                        // Recognition starts from the wake-up's package with this same listener,
                        // so its asr events come here too.
                        SpeechEventManager.startAsr(app, new JSONObject().put("pid", 1)
                                .put("wakeupTime", new JSONObject(params).getLong("wakeupTime"))
                                .put("decoder-server.url", "http://localhost:" + AsrServer.DEFAULT_PORT + "/asr"), this);
                    }
                } catch (JSONException e) {
                    // onEvent cannot throw a checked exception, so a bad wakeupTime is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
                // Once true it stays true; no later event can reset it.
                exited.compareAndSet(false, name.equals("asr.exit"));
            }
        };
        SpeechEventManager.startWakeUp(app, new JSONObject().put("pid", 1).put("words", new JSONArray().put("hello computer")),
                listener);
        long end = System.currentTimeMillis() + 60000;
        while (!exited.get() && System.currentTimeMillis() < end) {
            // idleFor also moves the device's clock 20 ms, so it runs along with the audio.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        SpeechEventManager.exitWakeup();
        shadowOf(Looper.getMainLooper()).idle();
        asrServer.close();
    }

    /** The files under dir, by their paths relative to it. */
    private static List<String> list(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) {
            // No folder yet means no uploads.
            return Arrays.asList();
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).sorted()
                    .collect(Collectors.toList());
        }
    }
}
