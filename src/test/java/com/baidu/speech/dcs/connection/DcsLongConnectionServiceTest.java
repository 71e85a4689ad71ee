/*
 * Runs the long connection against a local LcServer through SpeechEventManager. setUp points
 * DumiParams.port at the server before any test starts the service. The listener queues each event
 * as name, params, data text and id, and next polls that queue in order. control reads the frames
 * the server received. tearDown destroys the service before it stops the server.
 */
package com.baidu.speech.dcs.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.baidu.speech.LcMessageListener;
import com.baidu.speech.SpeechEventManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LcServer;

/** The long connection against the server stand-in, through SpeechEventManager as an app uses it. */
@RunWith(RobolectricTestRunner.class)
public class DcsLongConnectionServiceTest {

    /**
     * Filled from the service's callback thread and drained by the test thread, so it is a
     * blocking queue.
     */
    private final LinkedBlockingQueue<String[]> events = new LinkedBlockingQueue<String[]>();
    private LcServer server;

    @Before
    public void setUp() throws Exception {
        server = new LcServer(0);
        // Static port field, set before startLcService so that the service connects to this
        // server.
        DumiParams.port = server.port();
    }

    @After
    public void tearDown() throws Exception {
        SpeechEventManager.onLcDestroy();
        server.stop();
    }

    /** Starts the service and returns the params of its first event, which must be named so. */
    private JSONObject start(String expected) throws Exception {
        SpeechEventManager.startLcService(RuntimeEnvironment.getApplication(), new LcMessageListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length, String id) {
                // Only the data slice from offset to offset+length becomes the text that tests
                // compare.
                events.add(new String[]{name, params, new String(data, offset, length), id});
            }
        }, "req-1");
        return next(expected);
    }

    private JSONObject next(String expected) throws Exception {
        // Waits up to 10 s. A null result means nothing came, and the assertion names the event
        // that was expected.
        String[] event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + expected, event);
        assertEquals(expected, event[0]);
        return new JSONObject(event[1]);
    }

    private JSONObject control() throws Exception {
        String frame = server.received(10000);
        assertNotNull("no control frame", frame);
        // A frame is a type, a space and a body; control frames have type 17, and their body
        // parses as JSON holding cmd.
        assertEquals("17", frame.substring(0, frame.indexOf(' ')));
        return new JSONObject(frame.substring(frame.indexOf(' ') + 1));
    }

    @Test
    public void connectsKeepsAliveAndDisconnects() throws Exception {
        JSONObject status = start("lc.connect.status");
        assertEquals(1, status.getInt("cmd"));
        assertEquals("req-1", status.getString("userRequestId"));
        JSONObject connect = control();
        assertEquals(1, connect.getInt("cmd"));
        // The connect command carries the same cuid and pam that DumiParams reports.
        assertEquals(DumiParams.getCuid(), connect.getString("cuid"));
        assertEquals(DumiParams.getDcsLCPam(), connect.getString("pam"));
        assertEquals(1, SpeechEventManager.getLcConnectStatus());
        assertEquals(1, SpeechEventManager.isLcConnected());
        // The keep-alive is a type-16 frame with an empty body.
        assertEquals("16 ", server.received(10000));

        SpeechEventManager.disLcConnect("req-2");
        // Disconnecting sends cmd 0 to the server, then reports status 0 with the new request id.
        assertEquals(0, control().getInt("cmd"));
        status = next("lc.connect.status");
        assertEquals(0, status.getInt("cmd"));
        assertEquals("req-2", status.getString("userRequestId"));
        assertEquals(0, SpeechEventManager.isLcConnected());
    }

    @Test
    public void aPushedDataFrameReachesTheListenerWithItsMsgId() throws Exception {
        assertEquals(1, start("lc.connect.status").getInt("cmd"));
        // push returns the id of the frame; the listener must get the same id as its fourth field.
        String id = server.push("pushed bytes".getBytes());
        String[] event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals("lc.data", event[0]);
        assertEquals("pushed bytes", event[2]);
        assertEquals(id, event[3]);
    }

    @Test
    public void aDroppedLinkIsReportedAndTheServiceReconnects() throws Exception {
        assertEquals(1, start("lc.connect.status").getInt("cmd"));
        // Consumes the first connect frame, so that the later control call sees the reconnect.
        control();
        // After the drop the order is status 0, error -200, a new connect frame, then status 1.
        server.drop();
        assertEquals(0, next("lc.connect.status").getInt("cmd"));
        assertEquals(-200, next("lc.error").getInt("err_no"));
        assertEquals(1, control().getInt("cmd"));
        assertEquals(1, next("lc.connect.status").getInt("cmd"));
        assertEquals(1, SpeechEventManager.isLcConnected());
    }
}
