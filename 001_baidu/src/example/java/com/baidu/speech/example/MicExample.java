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

import java.io.File;

/**
 * The speech SDK's example: an app opens the microphone through SpeechEventManager, lets it record
 * a WAV file, closes it and prints each event it gets. On the device stand-in:
 * stubs/bin/device com.baidu.speech.example.MicExample [--no-permission] [FILE.wav]
 * Without a file it writes a two-second tone to target/mic-example.wav. With --no-permission the
 * app does not hold RECORD_AUDIO.
 */
public class MicExample {

    public static void main(String[] args) throws Exception {
        boolean permission = true;
        File wav = new File("target/mic-example.wav");
        boolean tone = true;
        // Any argument other than --no-permission is the WAV path; the last one wins.
        for (String arg : args) {
            if (arg.equals("--no-permission")) {
                permission = false;
            } else {
                wav = new File(arg);
                tone = false;
            }
        }
        if (tone) {
            // Two seconds of a 440 Hz tone.
            WavMicrophone.writeTone(wav, 2000, 440);
        }
        // The device: the WAV file is its microphone; the user has granted the permission or not.
        WavMicrophone microphone = new WavMicrophone(wav);
        ShadowAudioRecord.setSource(microphone);
        Application app = RuntimeEnvironment.getApplication();
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }

        // The app.
        IEventListener listener = new IEventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                System.out.println(name + " " + params);
            }
        };
        SpeechEventManager.startMic(app, new JSONObject(), listener);
        long end = System.currentTimeMillis() + 5000;
        // Without the permission no recording is expected, so it goes straight to closeMic.
        while (permission && !microphone.finished() && System.currentTimeMillis() < end) {
            runEvents();
            Thread.sleep(20);
        }
        SpeechEventManager.closeMic();
        // Delivers the events closeMic posted.
        runEvents();
    }

    /** Delivers the events posted to the main thread so far. */
    private static void runEvents() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
