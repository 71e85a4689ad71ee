package com.baidu.speech.asr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.baidu.speech.IEventListener;
import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.example.WavMicrophone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AsrServer;

/**
 * What the recognition tests share: flite's speech as the microphone, the recognition server
 * stand-in, and the events the app's listener hears.
 */
public abstract class RecognitionHarness {

    /**
     * One folder per test class. The speech file in it is made once and shared by all the class's
     * tests.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static File speech;
    static AsrServer server;

    /**
     * Instance fields: each test starts with empty event lists.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> names = new ArrayList<String>();
    final List<JSONObject> params = new ArrayList<JSONObject>();
    /**
     * Called for each event. The json is parsed at once, so bad params fail the test where they
     * arrive.
     */
    final IEventListener listener = (name, json, data, offset, length) -> {
        names.add(name);
        params.add(parse(json));
    };

    /** Speaks the texts, with a pause between them, as the microphone, and starts the server. */
    static void speakAndServe(String... texts) throws Exception {
        speech = folder.newFile("speech.wav");
        WavMicrophone.speak(speech, texts);
        // Port 0; tests ask the server for its port.
        server = new AsrServer(0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void microphone() throws Exception {
        // A new source for each test.
        ShadowAudioRecord.setSource(new WavMicrophone(speech));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void release() {
        // Runs after every test, even a failed one.
        SpeechEventManager.release();
    }

    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            // Null or unparsable params fail the test with their text as the message.
            throw new AssertionError(json, e);
        }
    }

    /** Delivers the main thread's events until done, for at most a minute. */
    void runUntil(BooleanSupplier done) throws Exception {
        long start = System.currentTimeMillis();
        // Running out of time does not fail here; the caller's checks do.
        while (!done.getAsBoolean() && System.currentTimeMillis() < start + 60000) {
            shadowOf(Looper.getMainLooper()).idle();
            // Leaves the worker threads time to post their events.
            Thread.sleep(20);
        }
    }
}
