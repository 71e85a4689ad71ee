package com.baidu.speech.asr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.baidu.speech.IEventListener;
import com.baidu.speech.SpeechEventManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without a linked native core, each start command ends in error events, on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerAsrTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> names = new ArrayList<String>();
    private final List<JSONObject> params = new ArrayList<JSONObject>();
    private final IEventListener listener = new IEventListener() {
        @Override
        public void onEvent(String name, String json, byte[] data, int offset, int length) {
            names.add(name);
            try {
                params.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(name + ": " + json, e);
            }
        }
    };

    @After
    public void release() {
        SpeechEventManager.release();
    }

    private JSONObject event(String name) {
        return params.get(names.indexOf(name));
    }

    @Test
    public void wakeUpAndUploadStartsAnswerWithTheirErrorEvents() throws Exception {
        SpeechEventManager.startWakeUp(context, new JSONObject().put("pid", 1), listener);
        SpeechEventManager.startUpload(context, new JSONObject().put("name", "contacts"), listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("wp.error", "wp.exit", "uploader.finish"), names);
        assertEquals(5001, event("wp.error").getInt("sub_error"));
        assertEquals(5001, event("uploader.finish").getInt("sub_error"));
    }
}
