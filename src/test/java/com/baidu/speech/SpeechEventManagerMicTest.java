package com.baidu.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.baidu.speech.audio.BaseMicInputStream;
import com.baidu.speech.example.WavMicrophone;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechEventManagerMicTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private final IEventListener listener = (name, params, data, offset, length) -> {
        try {
            JSONObject json = new JSONObject(params);
            events.add(name + " " + json.getInt("error") + " " + json.getInt("sub_error"));
        } catch (Exception e) {
            events.add(name + " " + params);
        }
    };

    @Test
    public void micRecordsTheWavBetweenStartedAndStopped() throws Exception {
        File wav = folder.newFile("tone.wav");
        WavMicrophone.writeTone(wav, 2000, 440);
        ShadowAudioRecord.setSource(new WavMicrophone(wav));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpeechEventManager.startMic(app, new JSONObject(), listener);
        Thread.sleep(500);
        // 24 kHz tone resampled into the 16 kHz ring: 32 ms frames of 1024 bytes, not silent
        long recorded = BaseMicInputStream.getLimit();
        assertTrue("recorded " + recorded, recorded >= 5 * 1024 && recorded % 1024 == 0);
        int loud = 0;
        for (int i = 0; i < recorded; i += 2) {
            loud += Math.abs((short) ((BaseMicInputStream.sDataWakeup[i] & 0xff) | (BaseMicInputStream.sDataWakeup[i + 1] << 8))) > 4000 ? 1 : 0;
        }
        assertTrue("loud samples " + loud, loud > recorded / 8);
        SpeechEventManager.closeMic();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[mic.started 0 0, mic.stopped 0 0]", events.toString());
    }

    @Test
    public void withoutRecordPermissionStartAndCloseAnswerError3001() {
        SpeechEventManager.startMic(RuntimeEnvironment.getApplication(), new JSONObject(), listener);
        SpeechEventManager.closeMic();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[mic.started 3 3001, mic.started 3 3001]", events.toString());
    }
}
