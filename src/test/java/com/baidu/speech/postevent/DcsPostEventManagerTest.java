package com.baidu.speech.postevent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.speech.IEventListener;
import com.baidu.speech.SpeechEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DcsPostEventManagerTest {

    /** Without a native core each post ends with dcs.error and dcs.finish, so the workers go on. */
    @Test
    public void postsWithoutCoreEndWithErrorAndFinish() throws Exception {
        final List<String> events = new ArrayList<String>();
        IEventListener listener = new IEventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                events.add(name);
                try {
                    assertEquals(-1, new JSONObject(params).getInt("errorCode"));
                } catch (Exception e) {
                    throw new AssertionError(params, e);
                }
            }
        };
        // More posts than the three workers: a worker that waited for a finish forever would stop them.
        for (int i = 0; i < 5; i++) {
            SpeechEventManager.startEventStreamPostSync(RuntimeEnvironment.getApplication(),
                    new HashMap<String, Object>(), "event " + i, listener);
        }
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(10, events.size());
        assertEquals(5, Collections.frequency(events, "dcs.finish"));
        SpeechEventManager.destroyEventPost();
    }
}
