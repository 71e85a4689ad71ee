package com.baidu.speech.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.baidu.speech.IEventListener;
import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.audio.BaseMicInputStream;
import com.baidu.speech.example.WavMicrophone;
import com.baidu.speech.spil.sdk.aec.PlayCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.AsrServer;

/**
 * The recognition controls and the engine's player through SpeechEventManager, run by the
 * recognition core stand-in: the microphone says "hello computer", is silent for two seconds, then
 * says "open the door".
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionControlTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** A package of the 16 kHz microphone stream in the silence between the two sentences. */
    private static final long IN_THE_PAUSE = 2200 * 32 / 1024;

    private static File speech;
    private static AsrServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> names = new ArrayList<String>();
    private final List<JSONObject> params = new ArrayList<JSONObject>();
    private final IEventListener listener = (name, json, data, offset, length) -> {
        names.add(name);
        params.add(parse(json));
    };

    @BeforeClass
    public static void speak() throws Exception {
        speech = folder.newFile("speech.wav");
        WavMicrophone.speak(speech, "hello computer", "open the door");
        server = new AsrServer(0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void microphone() throws Exception {
        ShadowAudioRecord.setSource(new WavMicrophone(speech));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void release() {
        SpeechEventManager.release();
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new AssertionError(json, e);
        }
    }

    private JSONObject start() throws Exception {
        return new JSONObject().put("pid", 1).put("decoder-server.url", "http://localhost:" + server.getPort() + "/asr");
    }

    /** Delivers the main thread's events until done, for at most a minute. */
    private void runUntil(BooleanSupplier done) throws Exception {
        long start = System.currentTimeMillis();
        while (!done.getAsBoolean() && System.currentTimeMillis() < start + 60000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The words of the final result. */
    private String result() {
        JSONObject last = params.get(Math.max(0, names.lastIndexOf("asr.partial")));
        assertEquals(params.toString(), "final_result", last.optString("result_type"));
        return last.optString("best_result");
    }

    @Test
    public void theWordsSpokenDuringAPauseAreMissingAndThoseAfterTheResumeAreThere() throws Exception {
        SpeechEventManager.startAsr(app, start(), listener);
        SpeechEventManager.pauseASR(null);
        runUntil(() -> BaseMicInputStream.getLimit() / 1024 >= IN_THE_PAUSE);
        SpeechEventManager.resumeASR(null);
        runUntil(() -> names.contains("asr.exit"));

        assertEquals("open the door", result());
        assertEquals(0, params.get(names.indexOf("asr.finish")).getInt("error"));
    }

    @Test
    public void aMutedMicrophoneIsHeardAsSilence() throws Exception {
        SpeechEventManager.startAsr(app, start(), listener);
        SpeechEventManager.muteASR(null);
        runUntil(() -> BaseMicInputStream.getLimit() / 1024 >= IN_THE_PAUSE);
        SpeechEventManager.unmuteASR(null);
        runUntil(() -> names.contains("asr.exit"));

        assertEquals("open the door", result());
    }

    @Test
    public void aConfigAppliesToTheRunningSession() throws Exception {
        // Three seconds of silence would end the speech after both sentences; the config's half
        // second ends it in the pause.
        SpeechEventManager.startAsr(app, start().put("vad.end-back-frame", 300), listener);
        SpeechEventManager.asrConfig(app, new JSONObject().put("vad.end-back-frame", 50));
        runUntil(() -> names.contains("asr.exit"));

        assertEquals("hello computer", result());
    }

    @Test
    public void loadingAndUnloadingKeywordsAnswerLoadedAndUnloaded() throws Exception {
        SpeechEventManager.registerASRListener(app, listener);
        SpeechEventManager.loadKws(new JSONObject().put("grammar", "keywords.bsg"));
        SpeechEventManager.unloadKws();
        runUntil(() -> names.size() == 2);

        assertEquals(Arrays.asList("asr.loaded", "asr.unloaded"), names);
    }

    @Test
    public void thePlayerPlaysTheBytesWrittenToItAfterItsPause() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener track = (audioTrack, audio, format) -> {
            synchronized (played) {
                played.write(audio, 0, audio.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(track);
        byte[] pcm = new byte[8000];
        new Random(1).nextBytes(pcm);
        long reference = PlayCache.cycleBuffer.getLimit();
        try {
            SpeechEventManager.registerASRListener(app, listener);
            SpeechEventManager.initPlayer(new JSONObject().put("sample", 8000));
            SpeechEventManager.pausePlayer(new JSONObject());
            SpeechEventManager.writeAudioInfo(Arrays.copyOfRange(pcm, 0, 5000), new JSONObject());
            SpeechEventManager.writeAudioInfo(Arrays.copyOfRange(pcm, 5000, 8000), new JSONObject());
            SpeechEventManager.stopPlayer(new JSONObject());
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(names.isEmpty());
            assertEquals(0, played.size());

            SpeechEventManager.resumePlayer(new JSONObject());
            runUntil(() -> names.contains("tts.end.played"));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(track);
        }
        assertEquals(Arrays.asList("tts.first.played", "tts.end.played"), names);
        assertArrayEquals(pcm, played.toByteArray());
        assertEquals(pcm.length, PlayCache.cycleBuffer.getLimit() - reference);
    }
}
