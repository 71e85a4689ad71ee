/*
 * Drives MultiModeSynthesizer in MIX mode against the local TtsServer. setUp writes the server's
 * port into the URL parameter before any synthesizer is built. The listener checks that every
 * chunk is 16 kHz and collects all PCM into audio. Whenever progress grows, the listener runs
 * onSentenceDone, which lets a test act between sentences, for example by stopping the server
 * after the first one. tearDown stops the server after each test.
 */
package com.baidu.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.tts.client.TtsMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import stubs.TtsServer;

@RunWith(RobolectricTestRunner.class)
public class MultiModeSynthesizerTest {

    private final TtsParamSetter params = new TtsParamSetter("mms");
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    /**
     * Holds the last progress reported, in characters. The listener compares each new progress
     * with it to detect that a sentence has finished.
     */
    private int lastProgress;
    /**
     * Does nothing unless a test replaces it. The fallback test sets it to stop the server.
     */
    private Runnable onSentenceDone = () -> { };

    private final SynthesizerListener listener = (request, source, pcm, rate, progress) -> {
        assertEquals(SampleRate.HZ16K, rate);
        audio.write(pcm, 0, pcm.length);
        if (progress > lastProgress) {
            onSentenceDone.run();
        }
        lastProgress = progress;
    };

    @Before
    public void setUp() throws Exception {
        TtsGlobalContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        // The port that start returns goes into the URL, so every synthesizer built afterwards
        // sends its requests to this server.
        int port = TtsServer.start(0);
        params.setParam(TtsParamKey.URL, "http://localhost:" + port + "/text2audio");
        params.setParam(TtsParamKey.API_KEY, "ak");
        params.setParam(TtsParamKey.SECRET_KEY, "sk");
    }

    @After
    public void tearDown() {
        TtsServer.stop();
    }

    private SynthesisRequest request(String text) {
        // Every request carries id "0" and a serial number built from "sn" and 0. The
        // refused-request test expects it still to read "sn-0" afterwards, so a changed value
        // shows that a retry happened.
        return new SynthesisRequest(text, "0", TtsMode.MIX, SynthMethod.SPEAK, SnUtils.build("sn", 0));
    }

    @Test
    public void mixInitReportsWhichEngineFailed() {
        MultiModeSynthesizer synthesizer = new MultiModeSynthesizer("mms", params, listener);
        // MIX init reports the offline side's failure, yet the online engine still comes up.
        assertEquals(TtsErrorEnum.MIX_ENGINE_OFFLINE_INIT_FAILURE, synthesizer.initEngine(TtsMode.MIX).getErrorEnum());
        assertTrue(synthesizer.isInitialized(TtsMode.ONLINE));

        // An empty secret key changes the MIX init result to an auth failure instead.
        params.setParam(TtsParamKey.SECRET_KEY, "");
        MultiModeSynthesizer withoutKeys = new MultiModeSynthesizer("mms", params, listener);
        assertEquals(TtsErrorEnum.MIX_ENGINE_AUTH_FAILURE, withoutKeys.initEngine(TtsMode.MIX).getErrorEnum());
    }

    @Test
    public void onlineSynthesisStreamsTheServersSpeech() {
        MultiModeSynthesizer synthesizer = new MultiModeSynthesizer("mms", params, listener);
        synthesizer.initEngine(TtsMode.MIX);
        SynthesisRequest request = request("你好。Hello world.");
        assertNull(synthesizer.synthesize(request));
        assertEquals(request.getText().length(), lastProgress);
        // The audio is 16-bit little-endian PCM, so two bytes make one sample. More than 16000
        // samples is over one second at 16 kHz, and a peak above 3000 shows the audio is not
        // silence.
        short[] samples = new short[audio.size() / 2];
        ByteBuffer.wrap(audio.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        int peak = 0;
        for (short sample : samples) {
            peak = Math.max(peak, Math.abs(sample));
        }
        assertTrue("seconds " + samples.length / 16000.0, samples.length > 16000);
        assertTrue("peak " + peak, peak > 3000);
    }

    @Test
    public void refusedRequestIsNeitherRetriedNorFallenBack() {
        // With speed 20, the request gets the online result error. Because the serial number stays
        // "sn-0", no retry was made, and the online error comes back rather than an offline
        // fallback.
        params.setParam(TtsParamKey.SPEED, "20");
        MultiModeSynthesizer synthesizer = new MultiModeSynthesizer("mms", params, listener);
        synthesizer.initEngine(TtsMode.MIX);
        SynthesisRequest request = request("你好");
        assertEquals(TtsErrorEnum.ONLINE_ENGINE_REQUEST_RESULT_ERROR, synthesizer.synthesize(request).getErrorEnum());
        assertEquals("sn-0", request.getSn());
    }

    @Test
    public void failedServerIsRetriedThenTheOfflineEngineGetsTheRest() {
        MultiModeSynthesizer synthesizer = new MultiModeSynthesizer("mms", params, listener);
        synthesizer.initEngine(TtsMode.MIX);
        // Stopping the server once the first sentence completes makes the request for the second
        // sentence fail.
        onSentenceDone = TtsServer::stop;
        SynthesisRequest request = request("第一句。第二句。");
        // The tracker is looked up under the synthesizer's name "mms" and is started before
        // synthesis begins.
        RemainTimeTracker.getInstance("mms").start();
        // The failure gets a new serial number, and the rest of the text goes to the offline
        // engine, which was never initialized. What remains unsynthesized is exactly the second
        // sentence.
        assertEquals(TtsErrorEnum.OFFLINE_ENGINE_NOT_INITIALIZED, synthesizer.synthesize(request).getErrorEnum());
        assertNotEquals("sn-0", request.getSn());
        assertEquals("第二句。", request.getRemainText());
    }
}
