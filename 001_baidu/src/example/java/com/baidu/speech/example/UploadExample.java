package com.baidu.speech.example;

import android.app.Application;

import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.upload.AudioUploader;
import com.baidu.speech.utils.analysis.AnalysisUpload;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioSystem;

import stubs.AudioUploadServer;

/**
 * The speech SDK's audio upload and offline collection, as an app meets them: the upload server
 * stand-in (port 8799, target/audio-upload) serving the audio switches and the upload permission,
 * initSDK with the SDK pointed at it, then a recognition as AsrExample runs it (same arguments).
 * After asr.exit the SDK uploads the session's recording (AsrUploadManager) and its record
 * (AnalysisInterceptor, AnalysisUpload); the example lists what the server holds and checks the
 * recording against the microphone's (the WAV's) packages. On the device stand-in:
 * stubs/bin/device com.baidu.speech.example.UploadExample [FILE.wav] [--dec-type=1|4]
 */
public class UploadExample {

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get("target/audio-upload");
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
        Map<String, String> base = new HashMap<>();
        base.put("pid", "1");
        base.put("device_id", "upload-example");
        String files = app.getFilesDir().getPath();
        Map<String, String> ota = new HashMap<>();
        ota.put("ota_url", "http://localhost/ota");
        ota.put("ota_root", files + "/ota");
        ota.put("ota_update_path", files + "/ota/update");
        ota.put("ota_buildin_path", files + "/ota/buildin");
        System.out.println("initSDK " + SpeechEventManager.initSDK(app,
                new SpeechEventManager.SDKConfig.Builder().setAsrParamMap(base).setOtaParamMap(ota).build()));

        AsrExample.main(args);
        File wav = new File(Arrays.stream(args).filter(a -> !a.startsWith("--")).findFirst()
                .orElse("target/asr-example.wav"));
        byte[] microphone = AudioSystem.getAudioInputStream(wav).readAllBytes();
        long end = System.currentTimeMillis() + 10000;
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
            } else if (name.endsWith(".pcm")) {
                JSONObject info = new JSONObject(new String(Files.readAllBytes(dir.resolve(name.replace(".pcm", ".json")))))
                        .getJSONObject("audio_info");
                // 1536 bytes (32 ms at 24 kHz) of the microphone per package, silence after the file
                int from = info.getInt("start_pkg") * 1536;
                byte[] sent = Arrays.copyOfRange(microphone, Math.min(from, microphone.length),
                        Math.min(info.getInt("end_pkg") * 1536, microphone.length));
                sent = Arrays.copyOf(sent, info.getInt("end_pkg") * 1536 - from);
                note = "  " + Files.size(file) + " bytes, "
                        + (Arrays.equals(sent, Files.readAllBytes(file)) ? "the same bytes as" : "NOT the same bytes as")
                        + " the microphone's packages " + info.getInt("start_pkg") + "-" + info.getInt("end_pkg");
            }
            System.out.println("  " + name + note);
        }
        server.stop();
    }

    /** The files under dir, by their paths relative to it. */
    private static List<String> list(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) {
            return Arrays.asList();
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).sorted()
                    .collect(Collectors.toList());
        }
    }
}
