package com.baidu.speech.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.baidu.speech.IEventListener;
import com.baidu.speech.SpeechEventManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.AsrServer;

/**
 * The speech SDK's example: recognition. It starts the recognition server stand-in, feeds a WAV
 * file as the microphone (16-bit mono 24 kHz, as MicExample), calls startAsr with the server's
 * address and prints each event until asr.exit. On the device stand-in:
 * stubs/bin/device com.baidu.speech.example.AsrExample [FILE.wav] [--dec-type=1|4]
 * [--stop-after=MS | --cancel-after=MS] [--no-server] [--empty] [--net=2]
 * Without a file it speaks "hello computer open the door" with flite into target/asr-example.wav.
 * --dec-type=4 recognises over the WebSocket, 1 (the default) over chunked HTTP; --no-server
 * leaves the server down; --empty calls startAsr with an empty JSON and prints the toast.
 * --net=2 calls initTurbonetEngine, prints getTurbonetEngine and recognises with dec-type 2.
 */
public class AsrExample {

    private static volatile boolean sExited;

    public static void main(String[] args) throws Exception {
        File wav = null;
        int decType = 1;
        long stopAfter = -1;
        long cancelAfter = -1;
        boolean server = true;
        boolean empty = false;
        boolean turbonet = false;
        for (String arg : args) {
            if (arg.startsWith("--dec-type=")) {
                decType = Integer.parseInt(arg.substring("--dec-type=".length()));
            } else if (arg.startsWith("--stop-after=")) {
                stopAfter = Long.parseLong(arg.substring("--stop-after=".length()));
            } else if (arg.startsWith("--cancel-after=")) {
                cancelAfter = Long.parseLong(arg.substring("--cancel-after=".length()));
            } else if (arg.equals("--no-server")) {
                server = false;
            } else if (arg.equals("--empty")) {
                empty = true;
            } else if (arg.equals("--net=2")) {
                turbonet = true;
                decType = 2;
            } else {
                wav = new File(arg);
            }
        }
        if (wav == null) {
            wav = new File("target/asr-example.wav");
            WavMicrophone.speak(wav, "hello computer open the door");
        }
        AsrServer asrServer = server ? new AsrServer(AsrServer.DEFAULT_PORT) : null;

        // The device: the WAV file is its microphone.
        ShadowAudioRecord.setSource(new WavMicrophone(wav));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // The app.
        IEventListener listener = new IEventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                System.out.println(name + " " + params);
                if (name.equals("asr.exit")) {
                    sExited = true;
                }
            }
        };
        if (empty) {
            SpeechEventManager.startAsr(app, new JSONObject(), listener);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        if (turbonet) {
            SpeechEventManager.initTurbonetEngine(app);
            System.out.println("getTurbonetEngine " + SpeechEventManager.getTurbonetEngine());
        }
        String address = "localhost:" + AsrServer.DEFAULT_PORT;
        SpeechEventManager.startAsr(app, new JSONObject().put("pid", 1).put("dec-type", decType)
                .put("decoder-server.url", "http://" + address + "/asr")
                .put("decoder-server.ws-url", "ws://" + address + "/ws"), listener);
        long start = System.currentTimeMillis();
        while (!sExited && System.currentTimeMillis() < start + 60000) {
            long now = System.currentTimeMillis() - start;
            if (stopAfter >= 0 && now >= stopAfter) {
                stopAfter = -1;
                SpeechEventManager.stopASR();
            }
            if (cancelAfter >= 0 && now >= cancelAfter) {
                cancelAfter = -1;
                SpeechEventManager.exitASR();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (asrServer != null) {
            asrServer.close();
        }
    }
}
