/*
 * Sends each text, one after another, as an event post and then one stream post, each with its own
 * listener that tags lines "post N" and bumps a shared count on dcs.finish. It then runs the main
 * looper until that count passes the number of texts or 60 s go by, and finally destroys the event
 * post and closes the server.
 */
package com.baidu.speech.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.baidu.speech.IEventListener;
import com.baidu.speech.SpeechConstant;
import com.baidu.speech.SpeechEventManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.EventServer;

/**
 * The speech SDK's example: event posts. It starts the event server stand-in and, at once, posts
 * each text as the event {"speak": text} (the server replies and speaks it) and one stream longer
 * than one chunk, with the server's address as decoder-server.url, printing each event until
 * every post has its dcs.finish. On the device stand-in:
 * stubs/bin/device com.baidu.speech.example.EventPostExample [TEXT...] (default "hello world").
 */
public class EventPostExample {

    public static void main(String[] args) throws Exception {
        String[] texts = args.length > 0 ? args : new String[]{"hello world"};
        EventServer server = new EventServer(EventServer.DEFAULT_PORT);
        Application app = RuntimeEnvironment.getApplication();
        // Shared by every listener, so it counts dcs.finish events across all posts.
        final AtomicInteger finished = new AtomicInteger();
        // Runs texts.length + 1 times; the extra last pass (i == texts.length) is the stream post,
        // so one text gives post 1 as text and post 2 as stream.
        for (int i = 0; i <= texts.length; i++) {
            final String post = "post " + (i + 1);
            IEventListener listener = new IEventListener() {
                @Override
                public void onEvent(String name, String params, byte[] data, int offset, int length) {
                    String shown = "";
                    if (name.equals("dcs.partial")) {
                        String reply = new String(data, offset, length, StandardCharsets.UTF_8);
                        // Replies longer than 160 characters are cut to their first 160 plus an
                        // ellipsis.
                        shown = " reply " + (reply.length() > 160 ? reply.substring(0, 160) + "…" : reply);
                    } else if (data != null) {
                        // Any other event carrying data shows only its length, not the bytes.
                        shown = " " + length + " bytes of audio";
                    }
                    System.out.println(post + ": " + name + " " + params + shown);
                    if (name.equals("dcs.finish")) {
                        finished.incrementAndGet();
                    }
                }
            };
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("decoder-server.url", "http://localhost:" + EventServer.DEFAULT_PORT + "/dcs_event");
            if (i < texts.length) {
                SpeechEventManager.startEventStreamPostSync(app, params,
                        new JSONObject().put("speak", texts[i]).toString(), listener);
            } else {
                StringBuilder stream = new StringBuilder();
                // Stops only once the length exceeds DCS_EVENT_DATA_LEN, so the stream is at least
                // one character longer than that; the text is ASCII, so its UTF-8 bytes match its
                // length.
                for (int line = 1; stream.length() <= SpeechConstant.DCS_EVENT_DATA_LEN; line++) {
                    stream.append("line ").append(line).append(" of the stream\n");
                }
                System.out.println(post + ": a stream of " + stream.length() + " bytes");
                SpeechEventManager.startEventStreamPostSync(app, params,
                        new ByteArrayInputStream(stream.toString().getBytes(StandardCharsets.UTF_8)), listener);
            }
        }
        long start = System.currentTimeMillis();
        // Waits for texts.length + 1 finishes, two with the default text; idling the main looper
        // delivers the posted events.
        while (finished.get() <= texts.length && System.currentTimeMillis() < start + 60000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        SpeechEventManager.destroyEventPost();
        server.close();
    }
}
