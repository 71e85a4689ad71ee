package com.baidu.speech.dcs.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.baidu.speech.LcMessageListener;
import com.baidu.speech.SpeechEventManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The long connection's frames against its wire format: uint32 BE length | type | body. */
@RunWith(RobolectricTestRunner.class)
public class DcsLongConnectionServiceTest {

    @Test
    public void connectsWithAControlFrameAndKeepsAliveWithHeartbeats() throws Exception {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        try (ServerSocket server = new ServerSocket(0)) {
            DumiParams.port = server.getLocalPort();
            SpeechEventManager.startLcService(RuntimeEnvironment.getApplication(), new LcMessageListener() {
                @Override
                public void onEvent(String name, String params, byte[] data, int offset, int length, String id) {
                    events.add(name + " " + params);
                }
            }, "req-1");
            server.setSoTimeout(10000);
            try (Socket client = server.accept()) {
                client.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                int length = in.readInt();
                assertEquals(17, in.readUnsignedByte());
                byte[] body = new byte[length - 1];
                in.readFully(body);
                JSONObject control = new JSONObject(new String(body));
                assertEquals(1, control.getInt("cmd"));
                assertEquals("test-cuid", control.getString("cuid"));
                assertEquals("pam", control.getString("pam"));

                byte[] reply = "{\"cmd\":1,\"err_no\":0}".getBytes();
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                out.writeInt(reply.length + 1);
                out.writeByte(161);
                out.write(reply);
                out.flush();
                String status = events.poll(10, TimeUnit.SECONDS);
                assertEquals("lc.connect.status", status.split(" ")[0]);
                assertEquals("req-1", new JSONObject(status.substring(status.indexOf(' ') + 1)).getString("userRequestId"));
                assertEquals(1, SpeechEventManager.isLcConnected());

                byte[] heartbeat = new byte[5];
                in.readFully(heartbeat);
                assertArrayEquals(new byte[]{0, 0, 0, 1, 16}, heartbeat);
            } finally {
                SpeechEventManager.onLcDestroy();
            }
        }
    }
}
