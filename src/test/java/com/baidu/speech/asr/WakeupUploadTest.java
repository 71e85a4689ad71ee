/*
 * Drives wake-up and word upload through the static entry points of SpeechEventManager and checks
 * the events that one listener records. Each test fills the shared names and params lists through
 * listener. It then pumps the Robolectric main looper with runUntil until a given event name
 * appears, and reads that event's JSON with event. The @After release call clears the manager
 * between tests, because its entry points are static.
 */
package com.baidu.speech.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.baidu.speech.IEventListener;
import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.example.WavMicrophone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.UploadServer;

/**
 * Wake-up and the word upload through SpeechEventManager, as an app runs them: flite's speech as
 * the microphone and the wake-up core stand-in (pocketsphinx's keyword search); the upload core
 * stand-in and the upload server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeupUploadTest {

    /**
     * Class-wide folder: it is created once before the first test and deleted after the last.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> names = new ArrayList<String>();
    private final List<JSONObject> params = new ArrayList<JSONObject>();
    /**
     * Records each event's name and its parsed JSON at the same index, so event can pair them. A
     * json that is not valid JSON fails the test and reports the event's name.
     */
    private final IEventListener listener = (name, json, data, offset, length) -> {
        names.add(name);
        try {
            params.add(new JSONObject(json));
        } catch (Exception e) {
            throw new AssertionError(name + ": " + json, e);
        }
    };

    @After
    public void release() {
        // Released after every test so that state held by the static manager does not carry into
        // the next one.
        SpeechEventManager.release();
    }

    /** Delivers the main thread's events until the named one comes. */
    private void runUntil(String name) throws Exception {
        // Runs until the name appears or 30 s pass. On timeout it returns quietly and leaves the
        // following assertions to fail.
        long start = System.currentTimeMillis();
        while (!names.contains(name) && System.currentTimeMillis() < start + 30000) {
            // Runs the tasks queued on the main looper, so that callbacks posted to the main
            // thread reach the listener; the sleep gives background threads time to produce more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private JSONObject event(String name) {
        // Takes the latest occurrence of the name. If it never arrived, lastIndexOf gives -1 and
        // get throws.
        return params.get(names.lastIndexOf(name));
    }

    @Test
    public void spotsTheWordSaidWhereItEndsAndNotTheOther() throws Exception {
        File speech = folder.newFile("speech.wav");
        // Writes the phrase as a WAV file; setSource then makes the shadowed AudioRecord read it
        // as microphone input.
        WavMicrophone.speak(speech, "hello computer open the door");
        ShadowAudioRecord.setSource(new WavMicrophone(speech));
        // Granted so that the recording permission check passes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // Only the first word is in the speech, so the second must never fire.
        SpeechEventManager.startWakeUp(app, new JSONObject().put("pid", 1)
                .put("words", new JSONArray(Arrays.asList("Hello Computer", "open the window"))), listener);
        runUntil("wp.data");
        // exitWakeup ends the session; waiting for wp.exit ensures every event is in before the
        // exact list is compared.
        SpeechEventManager.exitWakeup();
        runUntil("wp.exit");

        assertEquals(Arrays.asList("wp.ready", "wp.data", "wp.exit"), names);
        assertEquals("Hello Computer", event("wp.data").getString("word"));
        // "computer" ends about 1.1 s into the speech: package 34 of 32 ms.
        int end = event("wp.data").getInt("wakeupTime");
        // 34 packets × 32 ms ≈ 1.09 s; the window 30..40 accepts anything from 0.96 s to 1.28 s.
        assertTrue("wakeupTime " + end, end >= 30 && end <= 40);
    }

    @Test
    public void theSdkDefaultWordIsOutsideTheDictionary() throws Exception {
        // With no words given, the engine uses its default word. No microphone or permission is
        // set up, and the event list shows that the engine never reaches wp.ready.
        SpeechEventManager.startWakeUp(app, new JSONObject().put("pid", 1), listener);
        runUntil("wp.exit");

        assertEquals(Arrays.asList("wp.error", "wp.exit"), names);
        // The 11002 sub_error, and a desc ending in the escaped default word, identify the
        // failure.
        assertEquals(11002, event("wp.error").getInt("sub_error"));
        assertTrue(event("wp.error").getString("desc"), event("wp.error").getString("desc").endsWith(": \u5c0f\u5ea6\u5c0f\u5ea6"));
    }

    @Test
    public void uploadsTheWordsAndReportsAServerThatIsDown() throws Exception {
        // Port 0 lets the system pick a free port; url() is the address the upload goes to.
        UploadServer server = new UploadServer(0);
        JSONObject upload = new JSONObject().put("name", "contacts").put("words", new JSONArray(Arrays.asList("Alice", "Bob")))
                .put("url", server.url());
        SpeechEventManager.startUpload(app, upload, listener);
        runUntil("uploader.finish");
        // Stopping the server here means the second upload, with the same params, finds nothing
        // listening.
        server.stop();

        // count equals the two words sent, and the server kept them in order under the name
        // contacts.
        assertEquals(2, event("uploader.finish").getInt("count"));
        assertEquals(Arrays.asList("Alice", "Bob"), server.words("contacts"));

        // Both lists are cleared so that event reads only the second run's finish.
        names.clear();
        params.clear();
        SpeechEventManager.startUpload(app, upload, listener);
        runUntil("uploader.finish");

        // The unreachable server is reported as sub_error 2001 on uploader.finish itself.
        assertEquals(2001, event("uploader.finish").getInt("sub_error"));
    }
}
