package com.baidu.speech.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.speech.SpeechEventManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import stubs.AsrServer;

/**
 * Recognition through SpeechEventManager, as an app runs it: flite's speech as the microphone, the
 * recognition core stand-in, the recognition server stand-in (pocketsphinx).
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest extends RecognitionHarness {

    @BeforeClass
    public static void speak() throws Exception {
        speakAndServe("hello computer open the door");
    }

    /**
     * Both URLs are always set; the transport named in each test matches its dec-type, which is 1
     * for chunked HTTP, 4 for WebSocket and 2 for the network library.
     */
    private JSONObject start(int port, int decType) throws Exception {
        return new JSONObject().put("pid", 1).put("dec-type", decType)
                .put("decoder-server.url", "http://localhost:" + port + "/asr")
                .put("decoder-server.ws-url", "ws://localhost:" + port + "/ws");
    }

    /** Delivers the main thread's events until asr.exit, calling action after delayMs. */
    private void runUntilExit(long delayMs, Runnable action) throws Exception {
        // The loop gives up after 60 s; the action runs once, on the first pass after delayMs, and
        // is then set to null so it is not repeated.
        long start = System.currentTimeMillis();
        while (!names.contains("asr.exit") && System.currentTimeMillis() < start + 60000) {
            if (action != null && System.currentTimeMillis() >= start + delayMs) {
                action.run();
                action = null;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Fails with the full name and params lists when the event is missing; otherwise returns the
     * params of its last occurrence.
     */
    private JSONObject event(String name) {
        assertTrue(name + " in " + names + " " + params, names.contains(name));
        return params.get(names.lastIndexOf(name));
    }

    @Test
    public void recognisesTheSpeechOverChunkedHttp() throws Exception {
        SpeechEventManager.startAsr(app, start(server.getPort(), 1), listener);
        runUntilExit(0, null);

        JSONObject last = event("asr.partial");
        assertEquals("final_result", last.getString("result_type"));
        assertEquals("hello computer open the door", last.getJSONArray("results_recognition").getString(0));
        assertEquals(0, event("asr.finish").getInt("error"));
        assertEquals(last.getString("sn"), event("asr.end").getString("sn"));
        // At least two asr.partial events are expected, because the first one's index must come
        // before the last one's.
        assertTrue(names.toString(), names.indexOf("asr.partial") < names.lastIndexOf("asr.partial"));
        // With the partials removed, the remaining events must come in exactly this order.
        names.removeIf(name -> name.equals("asr.partial"));
        assertEquals(Arrays.asList("asr.ready", "asr.begin", "asr.end", "asr.finish", "asr.exit"), names);
    }

    @Test
    public void recognisesTheSpeechOverTheWebSocket() throws Exception {
        SpeechEventManager.startAsr(app, start(server.getPort(), 4), listener);
        runUntilExit(0, null);

        assertEquals("final_result", event("asr.partial").getString("result_type"));
        assertEquals("hello computer open the door", event("asr.partial").getString("best_result"));
        assertEquals(0, event("asr.finish").getInt("error"));
    }

    @Test
    public void recognisesTheSpeechOverTheNetworkLibrary() throws Exception {
        SpeechEventManager.initTurbonetEngine(app);
        SpeechEventManager.startAsr(app, start(server.getPort(), 2), listener);
        runUntilExit(0, null);

        assertNotNull(SpeechEventManager.getTurbonetEngine());
        assertEquals("hello computer open the door", event("asr.partial").getString("best_result"));
        assertEquals(0, event("asr.finish").getInt("error"));
    }

    /** The number of the thread pool that Executors makes next. */
    private static int nextPool() {
        // A new default factory takes the next pool number N and names its first thread
        // "pool-N-thread-1", so adding one gives the number the next factory will get; for
        // example, "pool-7-thread-1" gives 8.
        return pool(Executors.defaultThreadFactory().newThread(() -> { }).getName()) + 1;
    }

    /** N of a pool thread "pool-N-thread-M", else -1. */
    private static int pool(String threadName) {
        // "pool-7-thread-2" splits into four parts and gives 7; "main" or a name with extra
        // hyphens gives -1.
        String[] parts = threadName.split("-");
        return parts.length == 4 && parts[0].equals("pool") && parts[2].equals("thread") ? Integer.parseInt(parts[1]) : -1;
    }

    @Test
    public void sessionsOverTheNetworkLibraryShareOneCallbackThread() throws Exception {
        // A server is started and closed at once to get a port that nothing listens on.
        AsrServer stopped = new AsrServer(0);
        stopped.close();
        SpeechEventManager.initTurbonetEngine(app);
        // first is taken after initTurbonetEngine, so only pools created by the sessions
        // themselves are counted.
        int first = nextPool();
        for (int session = 0; session < 3; session++) {
            names.clear();
            SpeechEventManager.startAsr(app, start(stopped.getPort(), 2), listener);
            runUntilExit(0, null);
            // Each session is expected to end with asr.error, because nothing answers on the port.
            assertTrue(names.toString(), names.contains("asr.error"));
        }

        List<String> threads = new ArrayList<String>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (pool(thread.getName()) >= first) {
                threads.add(thread.getName());
            }
        }
        // At most one live pool thread created after first is allowed, meaning all three sessions
        // used the same callback thread.
        assertTrue(threads.toString(), threads.size() <= 1);
    }

    @Test
    public void aCancelledSessionEndsWithCancelAndNoResult() throws Exception {
        SpeechEventManager.startAsr(app, start(server.getPort(), 1), listener);
        // exitASR runs once, 1.5 s into the session.
        runUntilExit(1500, SpeechEventManager::exitASR);

        assertFalse(params.toString(), params.toString().contains("final_result"));
        // From asr.cancel onward exactly these four events are expected, with no result before or
        // after.
        assertEquals(Arrays.asList("asr.cancel", "asr.end", "asr.finish", "asr.exit"),
                names.subList(names.indexOf("asr.cancel"), names.size()));
        assertEquals(3101, event("asr.finish").getInt("sub_error"));
    }

    @Test
    public void aServerThatCantBeReachedEndsWithErrorThenFinish() throws Exception {
        AsrServer stopped = new AsrServer(0);
        stopped.close();
        // The closed server's port makes the connection fail.
        SpeechEventManager.startAsr(app, start(stopped.getPort(), 1), listener);
        runUntilExit(0, null);

        assertEquals(Arrays.asList("asr.begin", "asr.end", "asr.error", "asr.finish", "asr.exit"), names);
        assertEquals(2001, event("asr.error").getInt("sub_error"));
        // asr.error carries sub_error 2001 and asr.finish carries error 2.
        assertEquals(2, event("asr.finish").getInt("error"));
    }

    @Test
    public void anEmptyStartShowsTheToastAndStartsNothing() throws Exception {
        // An empty start has no pid or URLs, and the test expects a single toast and no events for
        // the listener.
        SpeechEventManager.startAsr(app, new JSONObject(), listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(names.isEmpty());
    }
}
