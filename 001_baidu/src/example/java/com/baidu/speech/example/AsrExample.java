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
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import stubs.AsrServer;

/**
 * The speech SDK's example: recognition. It starts the recognition server stand-in, feeds a WAV
 * file as the microphone (16-bit mono 24 kHz, as MicExample), calls startAsr with the server's
 * address and prints each event until asr.exit. On the device stand-in:
 * stubs/bin/device com.baidu.speech.example.AsrExample [FILE.wav] [--dec-type=1|4]
 * [--stop-after=MS | --cancel-after=MS] [--no-server] [--empty] [--net=2]
 * [--pause-at=MS --resume-at=MS] [--play=FILE.wav]
 * Without a file it speaks "hello computer open the door" with flite into target/asr-example.wav
 * (with --pause-at "hello computer", a pause, "open the door").
 * --dec-type=4 recognises over the WebSocket, 1 (the default) over chunked HTTP; --no-server
 * leaves the server down; --empty calls startAsr with an empty JSON and prints the toast.
 * --net=2 calls initTurbonetEngine, prints getTurbonetEngine and recognises with dec-type 2.
 * --pause-at and --resume-at call pauseASR and resumeASR at those times; --play plays a 16-bit
 * mono WAV through the engine's player (initPlayer, writeAudioInfo in pieces, stopPlayer) and
 * prints how many of its bytes the AudioTrack got.
 */
public class AsrExample {

    /**
     * Volatile because the listener may run on another thread than the wait loop in main that
     * reads it.
     */
    private static volatile boolean sExited;
    private static volatile boolean sPlayed;

    public static void main(String[] args) throws Exception {
        File wav = null;
        int decType = 1;
        long stopAfter = -1;
        long cancelAfter = -1;
        boolean server = true;
        boolean empty = false;
        boolean turbonet = false;
        long pauseAt = -1;
        long resumeAt = -1;
        File play = null;
        for (String arg : args) {
            if (arg.startsWith("--dec-type=")) {
                // A malformed number throws here and ends main before any server starts.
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
                // --net=2 also forces dec-type 2; a --dec-type later in the arguments overrides
                // it, since they apply in order.
                turbonet = true;
                decType = 2;
            } else if (arg.startsWith("--pause-at=")) {
                pauseAt = Long.parseLong(arg.substring("--pause-at=".length()));
            } else if (arg.startsWith("--resume-at=")) {
                resumeAt = Long.parseLong(arg.substring("--resume-at=".length()));
            } else if (arg.startsWith("--play=")) {
                play = new File(arg.substring("--play=".length()));
            } else {
                // Any other argument, an unknown --option included, is taken as the WAV path; the
                // last one wins.
                wav = new File(arg);
            }
        }
        if (wav == null) {
            wav = new File("target/asr-example.wav");
            // The pause needs audio on both sides of it, so the speech is written as two phrases.
            if (pauseAt >= 0) {
                WavMicrophone.speak(wav, "hello computer", "open the door");
            } else {
                WavMicrophone.speak(wav, "hello computer open the door");
            }
        }
        // Started before startAsr so the first request finds it listening; null with --no-server.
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
                } else if (name.equals("tts.end.played")) {
                    sPlayed = true;
                }
            }
        };
        // --empty returns right after the toast: startAsr is expected to refuse the empty JSON, so
        // there are no events to wait for.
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
        // Both URLs are always given; dec-type picks which one the SDK uses.
        SpeechEventManager.startAsr(app, new JSONObject().put("pid", 1).put("dec-type", decType)
                .put("decoder-server.url", "http://" + address + "/asr")
                .put("decoder-server.ws-url", "ws://" + address + "/ws"), listener);
        AtomicLong played = new AtomicLong();
        // Only filled with --play; empty otherwise so it is assigned for the report after the
        // loop.
        byte[] pcm = new byte[0];
        if (play != null) {
            ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
            AudioInputStream in = AudioSystem.getAudioInputStream(play);
            pcm = in.readAllBytes();
            // The player gets the file's own sample rate, so the PCM plays at its recorded speed.
            SpeechEventManager.initPlayer(new JSONObject().put("sample", (int) in.getFormat().getSampleRate()));
            // 3200-byte pieces: a 10,000-byte file goes as 3200, 3200, 3200 and 400.
            for (int at = 0; at < pcm.length; at += 3200) {
                SpeechEventManager.writeAudioInfo(Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 3200)),
                        new JSONObject());
            }
            SpeechEventManager.stopPlayer(new JSONObject());
        }
        long start = System.currentTimeMillis();
        // Waits for asr.exit, and with --play also for tts.end.played, for at most 60 s; each pass
        // also fires the timed actions.
        while (!(sExited && (play == null || sPlayed)) && System.currentTimeMillis() < start + 60000) {
            long now = System.currentTimeMillis() - start;
            // Each timed action resets its time to -1 so it fires exactly once.
            if (pauseAt >= 0 && now >= pauseAt) {
                pauseAt = -1;
                SpeechEventManager.pauseASR(new JSONObject());
            }
            if (resumeAt >= 0 && now >= resumeAt) {
                resumeAt = -1;
                SpeechEventManager.resumeASR(new JSONObject());
            }
            if (stopAfter >= 0 && now >= stopAfter) {
                stopAfter = -1;
                SpeechEventManager.stopASR();
            }
            if (cancelAfter >= 0 && now >= cancelAfter) {
                cancelAfter = -1;
                SpeechEventManager.exitASR();
            }
            // Runs what was posted to the main looper; events delivered there reach the listener
            // only through this.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (play != null) {
            System.out.println("AudioTrack got " + played.get() + " of " + pcm.length + " bytes");
        }
        if (asrServer != null) {
            asrServer.close();
        }
    }
}
