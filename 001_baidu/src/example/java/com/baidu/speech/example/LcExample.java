package com.baidu.speech.example;

import com.baidu.speech.LcMessageListener;
import com.baidu.speech.SpeechEventManager;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.LcServer;

/**
 * The speech SDK's example of the long connection: an app starts it through SpeechEventManager
 * (DumiParams points it at this machine), gets two messages pushed by the server, reads the
 * status, disconnects and destroys it, printing each event it gets. On the device stand-in:
 * stubs/bin/device com.baidu.speech.example.LcExample [--no-server]
 * The server is the stand-in stubs.LcServer on its default port; with --no-server none listens.
 */
public class LcExample {

    public static void main(String[] args) throws Exception {
        // Only the first argument is checked.
        boolean withServer = !(args.length > 0 && args[0].equals("--no-server"));
        LcServer server = withServer ? new LcServer(LcServer.DEFAULT_PORT) : null;

        // The app.
        final CountDownLatch answered = new CountDownLatch(1);
        final CountDownLatch pushed = new CountDownLatch(2);
        final CountDownLatch disconnected = new CountDownLatch(1);
        LcMessageListener listener = new LcMessageListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length, String messageId) {
                if (name.equals("lc.data")) {
                    System.out.println(name + " msg_id=" + messageId + " " + new String(data, offset, length, StandardCharsets.UTF_8));
                    pushed.countDown();
                    return;
                }
                System.out.println(name + " " + params);
                answered.countDown();
                // Matches the exact text "cmd":0, without spaces, in the params JSON.
                if (name.equals("lc.connect.status") && params.contains("\"cmd\":0")) {
                    disconnected.countDown();
                }
            }
        };
        SpeechEventManager.startLcService(RuntimeEnvironment.getApplication(), listener, "example-connect");
        // Waits for the connection's first answer; after 10 s it goes on without one.
        answered.await(10, TimeUnit.SECONDS);
        if (server != null) {
            // Pushed only after that answer, so the connection is in place to receive them.
            server.push("first message".getBytes(StandardCharsets.UTF_8));
            server.push("second message".getBytes(StandardCharsets.UTF_8));
            pushed.await(5, TimeUnit.SECONDS);
        }
        System.out.println("getLcConnectStatus " + SpeechEventManager.getLcConnectStatus());
        System.out.println("isLcConnected " + SpeechEventManager.isLcConnected());
        System.out.println("isDisLcConnected " + SpeechEventManager.isDisLcConnected());
        SpeechEventManager.disLcConnect("example-disconnect");
        disconnected.await(5, TimeUnit.SECONDS);
        SpeechEventManager.onLcDestroy();
        if (server != null) {
            server.stop();
        }
    }
}
