/*
 * Drives pause, mute, runtime config, keyword loading and the engine's player through
 * SpeechEventManager, using RecognitionHarness's microphone, listener lists and server. Each
 * recognition test steps the main looper with runUntil until a wanted event arrives or the
 * microphone ring passes a package count that falls in the pause between the sentences, then
 * checks the final result. The player test captures AudioTrack writes through a Robolectric
 * listener and compares them byte for byte with what was written, and it also checks how far the
 * shared PlayCache ring grew.
 */
package com.baidu.speech.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.audio.BaseMicInputStream;
import com.baidu.speech.spil.sdk.aec.PlayCache;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * The recognition controls and the engine's player through SpeechEventManager, run by the
 * recognition core stand-in: the microphone says "hello computer", is silent for two seconds, then
 * says "open the door".
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionControlTest extends RecognitionHarness {

    /** A package of the 16 kHz microphone stream in the silence between the two sentences. */
    private static final long IN_THE_PAUSE = 2200 * 32 / 1024;

    /**
     * Runs once per class, so every test shares one speech file and one server.
     */
    @BeforeClass
    public static void speak() throws Exception {
        speakAndServe("hello computer", "open the door");
    }

    private JSONObject start() throws Exception {
        // The server port comes from the harness's shared server; pid 1 is sent with each start.
        return new JSONObject().put("pid", 1).put("decoder-server.url", "http://localhost:" + server.getPort() + "/asr");
    }

    /** The words of the final result. */
    private String result() {
        // With no asr.partial, lastIndexOf gives -1 and Math.max turns it into 0, so the assertion
        // below fails showing all params instead of an index exception.
        JSONObject last = params.get(Math.max(0, names.lastIndexOf("asr.partial")));
        assertEquals(params.toString(), "final_result", last.optString("result_type"));
        return last.optString("best_result");
    }

    @Test
    public void theWordsSpokenDuringAPauseAreMissingAndThoseAfterTheResumeAreThere() throws Exception {
        SpeechEventManager.startAsr(app, start(), listener);
        // The pause comes right after start, and recognition resumes once the ring passes
        // IN_THE_PAUSE = 2200 × 32 / 1024 = 68 packages (integer division of 70400), about 68 × 32
        // = 2176 ms of audio.
        SpeechEventManager.pauseASR(null);
        runUntil(() -> BaseMicInputStream.getLimit() / 1024 >= IN_THE_PAUSE);
        SpeechEventManager.resumeASR(null);
        runUntil(() -> names.contains("asr.exit"));

        // Only the second sentence should be recognised, because the first was spoken while
        // paused.
        assertEquals("open the door", result());
        assertEquals(0, params.get(names.indexOf("asr.finish")).getInt("error"));
    }

    @Test
    public void aMutedMicrophoneIsHeardAsSilence() throws Exception {
        SpeechEventManager.startAsr(app, start(), listener);
        SpeechEventManager.muteASR(null);
        // This wait matches the pause test, and the same result is expected: muted audio reaches
        // the recognizer as silence.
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
        // The new value is sent to the session that is already running, not with a new start.
        SpeechEventManager.asrConfig(app, new JSONObject().put("vad.end-back-frame", 50));
        runUntil(() -> names.contains("asr.exit"));

        assertEquals("hello computer", result());
    }

    @Test
    public void loadingAndUnloadingKeywordsAnswerLoadedAndUnloaded() throws Exception {
        // Registering the listener without starting recognition is enough for the keyword commands
        // to answer through it.
        SpeechEventManager.registerASRListener(app, listener);
        SpeechEventManager.loadKws(new JSONObject().put("grammar", "keywords.bsg"));
        SpeechEventManager.unloadKws();
        // The test waits for exactly two events, so any extra event would fail the list
        // comparison.
        runUntil(() -> names.size() == 2);

        assertEquals(Arrays.asList("asr.loaded", "asr.unloaded"), names);
    }

    @Test
    public void thePlayerPlaysTheBytesWrittenToItAfterItsPause() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener collects every byte handed to a shadow AudioTrack, and it locks on played
        // because those calls come from the player's thread.
        ShadowAudioTrack.OnAudioDataWrittenListener track = (audioTrack, audio, format) -> {
            synchronized (played) {
                played.write(audio, 0, audio.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(track);
        byte[] pcm = new byte[8000];
        // A fixed seed gives the same 8000 bytes on each run.
        new Random(1).nextBytes(pcm);
        // The ring's limit before playing is saved, so the test can measure how many bytes this
        // playback added: 8000 are expected.
        long reference = PlayCache.cycleBuffer.getLimit();
        try {
            SpeechEventManager.registerASRListener(app, listener);
            SpeechEventManager.initPlayer(new JSONObject().put("sample", 8000));
            // The player is paused before the 8000 bytes are written in two calls of 5000 and
            // 3000.
            SpeechEventManager.pausePlayer(new JSONObject());
            SpeechEventManager.writeAudioInfo(Arrays.copyOfRange(pcm, 0, 5000), new JSONObject());
            SpeechEventManager.writeAudioInfo(Arrays.copyOfRange(pcm, 5000, 8000), new JSONObject());
            // After stopPlayer on the paused player, 300 ms later nothing has been played or
            // reported; resuming then plays all 8000 bytes, so the stop kept the queued bytes.
            SpeechEventManager.stopPlayer(new JSONObject());
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(names.isEmpty());
            assertEquals(0, played.size());

            SpeechEventManager.resumePlayer(new JSONObject());
            runUntil(() -> names.contains("tts.end.played"));
        } finally {
            // The listener is registered statically, so it is removed in finally to keep it out of
            // other tests.
            ShadowAudioTrack.removeAudioDataListener(track);
        }
        assertEquals(Arrays.asList("tts.first.played", "tts.end.played"), names);
        assertArrayEquals(pcm, played.toByteArray());
        assertEquals(pcm.length, PlayCache.cycleBuffer.getLimit() - reference);
    }
}
