package com.baidu.speech.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.baidu.speech.IEventListener;
import com.baidu.speech.SpeechEventManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.Arrays;

import stubs.UploadServer;

/**
 * The speech SDK's example: wake-up and the word upload. On the device stand-in:
 * stubs/bin/device com.baidu.speech.example.WakeupExample FILE.wav [WORD…]
 * feeds the WAV as the microphone (16-bit mono 24 kHz, as MicExample), calls startWakeUp with the
 * words (each a phrase; without any, the SDK's own), prints each event, and calls exitWakeup two
 * seconds after the file's end, until wp.exit.
 * stubs/bin/device com.baidu.speech.example.WakeupExample --upload NAME WORD… [--no-server]
 * starts the upload server stand-in (port 8794), calls startUpload with the name, the words and the
 * server's url, prints uploader.finish and what the server holds; --no-server leaves it down.
 */
public class WakeupExample {

    /**
     * Name of the last event the listener saw; the wait loops below poll it. Written from the main
     * looper, read between idles.
     */
    private static volatile String sLast = "";

    public static void main(String[] args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IEventListener listener = new IEventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                System.out.println(name + " " + params);
                sLast = name;
            }
        };
        // Upload mode needs at least the name after --upload.
        if (args.length > 1 && args[0].equals("--upload")) {
            // --no-server may stand anywhere after the name. It is dropped from the words below,
            // so it is never uploaded as one.
            boolean server = !Arrays.asList(args).contains("--no-server");
            UploadServer uploadServer = new UploadServer(UploadServer.DEFAULT_PORT);
            // The server is still created and then stopped, so its url is still passed to
            // startUpload.
            if (!server) {
                uploadServer.stop();
            }
            JSONArray words = new JSONArray();
            for (String word : Arrays.copyOfRange(args, 2, args.length)) {
                if (!word.equals("--no-server")) {
                    words.put(word);
                }
            }
            SpeechEventManager.startUpload(app, new JSONObject().put("name", args[1]).put("words", words)
                    .put("url", uploadServer.url()), listener);
            // Gives up after 30 s. The server's words are printed whether or not uploader.finish
            // arrived.
            waitFor("uploader.finish", 30000);
            if (server) {
                System.out.println("server holds " + args[1] + ": " + uploadServer.words(args[1]));
                uploadServer.stop();
            }
            return;
        }

        // The device: the WAV file is its microphone.
        WavMicrophone microphone = new WavMicrophone(new File(args[0]));
        ShadowAudioRecord.setSource(microphone);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        JSONObject params = new JSONObject().put("pid", 1);
        // Each argument after the file is one word; a phrase with spaces must be one quoted
        // argument.
        if (args.length > 1) {
            params.put("words", new JSONArray(Arrays.asList(args).subList(1, args.length)));
        }
        SpeechEventManager.startWakeUp(app, params, listener);
        // Waits until the whole file has been read, capped at 60 s. The looper keeps running
        // meanwhile, so events print as they come.
        for (long end = System.currentTimeMillis() + 60000; !microphone.finished() && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        // Gives the SDK two seconds after the file's end to exit on its own. exitWakeup is called
        // only if it has not.
        waitFor("wp.exit", 2000);
        if (!sLast.equals("wp.exit")) {
            SpeechEventManager.exitWakeup();
            waitFor("wp.exit", 10000);
        }
    }

    private static void waitFor(String name, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !sLast.equals(name) && System.currentTimeMillis() < end; ) {
            idle(20);
        }
    }

    /**
     * Events reach listeners through tasks posted to the main looper. Without this idle, nothing
     * would print and sLast would never change.
     */
    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
    }
}
