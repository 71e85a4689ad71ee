/*
 * Posts events through SpeechEventManager and the dcs EventManager to a local EventServer and
 * checks each post's event sequence. Every post gets its own Events listener, and runUntilFinished
 * pumps the main looper until each of them has dcs.finish. The server is started once for the
 * class, while destroy clears the post engine, the extra header and the read timeout that tests
 * change. The data of dcs.partial carries the server's JSON reply, with the body it got, its
 * length and the request headers.
 */
package com.baidu.speech.postevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.IEventListener;
import com.baidu.speech.SpeechConstant;
import com.baidu.speech.SpeechEventManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.EventServer;

/**
 * Event posts through SpeechEventManager, as an app makes them: the event post core stand-in and
 * the event server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EventPostTest {

    /**
     * Shared by all tests: started before the first and closed after the last.
     */
    private static EventServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new EventServer(0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @After
    public void destroy() {
        SpeechEventManager.destroyEventPost();
        SpeechEventManager.setPostEventHeader(null);
        // Undoes the 500 ms read timeout that one test sets.
        SpeechEventManager.setHttpReadTimeout(0);
    }

    /** The events one post's listener gets: names, JSON and data. */
    private static final class Events implements IEventListener {
        /**
         * The test thread reads these lists while events are added, so each one is synchronized.
         */
        final List<String> names = Collections.synchronizedList(new ArrayList<String>());
        final List<JSONObject> params = Collections.synchronizedList(new ArrayList<JSONObject>());
        final List<byte[]> data = Collections.synchronizedList(new ArrayList<byte[]>());

        @Override
        public void onEvent(String name, String json, byte[] bytes, int offset, int length) {
            names.add(name);
            try {
                params.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(json, e);
            }
            // Copies only the given slice, so that comparisons see just this event's bytes; a null
            // array is stored as null.
            data.add(bytes == null ? null : Arrays.copyOfRange(bytes, offset, offset + length));
        }

        JSONObject params(String name) {
            // First occurrence of the name; a missing name gives -1 and get throws.
            return params.get(names.indexOf(name));
        }

        byte[] data(String name) {
            return data.get(names.indexOf(name));
        }
    }

    private static HashMap<String, Object> url(int port) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Targets /dcs_event on localhost at the given port.
        params.put("decoder-server.url", "http://localhost:" + port + "/dcs_event");
        return params;
    }

    /** Delivers the main thread's events until each post has its dcs.finish. */
    private static void runUntilFinished(Events... posts) throws Exception {
        // Gives up after 15 s without failing; the assertions on names then report what arrived.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end
                && Arrays.stream(posts).anyMatch(post -> !post.names.contains("dcs.finish"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void twoEventsPostedAtOnceEachGetTheServersReply() throws Exception {
        SpeechEventManager.setPostEventHeader(Collections.singletonMap("X-Event-Test", "yes"));
        String speak = "{\"speak\":\"hello world\"}";
        StringBuilder stream = new StringBuilder();
        // Each line records the length so far, for example "event stream 0\n" first, until the
        // text exceeds DCS_EVENT_DATA_LEN + 1000.
        while (stream.length() <= SpeechConstant.DCS_EVENT_DATA_LEN + 1000) {
            stream.append("event stream ").append(stream.length()).append('\n');
        }
        Events first = new Events();
        Events second = new Events();
        // Both posts start before any waiting, so they are in flight at the same time.
        SpeechEventManager.startEventStreamPostSync(RuntimeEnvironment.getApplication(), url(server.getPort()), speak, first);
        SpeechEventManager.startEventStreamPostSync(RuntimeEnvironment.getApplication(), url(server.getPort()),
                new ByteArrayInputStream(stream.toString().getBytes(StandardCharsets.UTF_8)), second);
        runUntilFinished(first, second);

        assertEquals(Arrays.asList("dcs.start", "dcs.partial", "asr.tts-result", "dcs.finish"), first.names);
        JSONObject reply = new JSONObject(new String(first.data("dcs.partial"), StandardCharsets.UTF_8));
        assertEquals(speak, reply.getString("received"));
        // speak is ASCII, so its char length equals the count the server reports.
        assertEquals(speak.length(), reply.getInt("count"));
        assertEquals("yes", reply.getJSONObject("headers").getString("X-Event-Test"));
        assertEquals("hello world", first.params("asr.tts-result").getString("origin_result"));
        // The sent speak text comes back as an asr.tts-result whose data is more than 16000 bytes.
        assertTrue(first.data("asr.tts-result").length > 16000);
        // Start and finish carry the same dcsMessageid.
        assertEquals(first.params("dcs.start").getString("dcsMessageid"), first.params("dcs.finish").getString("dcsMessageid"));

        // The stream post gets no asr.tts-result.
        assertEquals(Arrays.asList("dcs.start", "dcs.partial", "dcs.finish"), second.names);
        reply = new JSONObject(new String(second.data("dcs.partial"), StandardCharsets.UTF_8));
        assertEquals(stream.toString(), reply.getString("received"));
        assertEquals(stream.length(), reply.getInt("count"));
    }

    @Test
    public void aListenerThatUnregistersInItsCallbackLeavesTheOthersTheirEvents() throws Exception {
        // A raw dcs manager, so that listeners can be added and removed directly.
        final EventManager manager = EventManagerFactory.create(RuntimeEnvironment.getApplication(), "dcs");
        final List<String> once = new ArrayList<String>();
        manager.registerListener(new IEventListener() {
            @Override
            public void onEvent(String name, String json, byte[] bytes, int offset, int length) {
                once.add(name);
                // Unregisters during dispatch; the other listener must still get every event.
                manager.unregisterListener(this);
            }
        });
        Events post = new Events();
        manager.registerListener(post);
        String params = new JSONObject(url(server.getPort())).put("messageId", "m-1").toString();
        // The post is opened with eventpost.start and fed with eventpost.data, both carrying the
        // url and messageId.
        manager.send("eventpost.start", params, null, 0, 0);
        manager.send("eventpost.data", params, "event".getBytes(StandardCharsets.UTF_8), 0, 0);
        runUntilFinished(post);

        // Only the first event reached the listener that removed itself.
        assertEquals(Collections.singletonList("dcs.start"), once);
        assertEquals(Arrays.asList("dcs.start", "dcs.partial", "dcs.finish"), post.names);
    }

    @Test
    public void aCancelledPostEndsWithErrorThenFinish() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // Each read blocks until release opens, which keeps the post in flight so that it can be
        // cancelled.
        InputStream waiting = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return -1;
            }
        };
        Events post = new Events();
        SpeechEventManager.startEventStreamPostSync(RuntimeEnvironment.getApplication(), url(server.getPort()), waiting, post);
        long end = System.currentTimeMillis() + 15000;
        while (!post.names.contains("dcs.start") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Cancels after dcs.start, while the read is still blocked.
        SpeechEventManager.cancelEventPost();
        runUntilFinished(post);
        // Unblocks the read only after dcs.finish, so the post's thread can end; read then returns
        // -1 for end of stream.
        release.countDown();

        assertEquals(Arrays.asList("dcs.start", "dcs.error", "dcs.finish"), post.names);
        // Error 100013 with "User cancel." identifies the cancel.
        assertEquals(100013, post.params("dcs.error").getInt("errorCode"));
        assertEquals("User cancel.", post.params("dcs.error").getString("errorDesc"));
    }

    @Test
    public void postsThatGetNoAnswerEndWithTheConnectionErrorThenFinish() throws Exception {
        int closed;
        // Opens and closes a socket to get a port with nothing listening, so connecting to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The short read timeout makes the silent server fail within half a second of the read.
        SpeechEventManager.setHttpReadTimeout(500);
        Events refused = new Events();
        Events silent = new Events();
        // The socket listens but never answers, so the connection is made and the read times out.
        try (ServerSocket neverAnswers = new ServerSocket(0)) {
            SpeechEventManager.startEventStreamPostSync(RuntimeEnvironment.getApplication(), url(closed), "event", refused);
            SpeechEventManager.startEventStreamPostSync(RuntimeEnvironment.getApplication(),
                    url(neverAnswers.getLocalPort()), "event", silent);
            runUntilFinished(refused, silent);
        }

        assertEquals(Arrays.asList("dcs.start", "dcs.error", "dcs.finish"), refused.names);
        JSONObject error = refused.params("dcs.error");
        // The refused connection gives errorCode 2001 in errorDomain 2, with the exception's name
        // in errorDesc.
        assertEquals(2001, error.getInt("errorCode"));
        assertEquals(2, error.getInt("errorDomain"));
        assertTrue(error.toString(), error.getString("errorDesc").contains("ConnectException"));
        // dcs.finish repeats the error's params exactly.
        assertEquals(error.toString(), refused.params("dcs.finish").toString());
        assertEquals(Arrays.asList("dcs.start", "dcs.error", "dcs.finish"), silent.names);
        // The silent server fails with a timeout message instead.
        assertTrue(silent.params.toString(), silent.params("dcs.error").getString("errorDesc").contains("timed out"));
    }
}
