/*
 * Runs the SpeechSynthesizer singleton end to end in MIX mode against the local TtsServer, while
 * Robolectric's AudioTrack shadow counts the bytes played. The listener records each callback in
 * events as "kind id", and onError as "error id code". add notifies and await waits on the same
 * monitor until an event appears, for up to 20 seconds. setUp holds that monitor while it
 * configures the synthesizer and calls initTts. tearDown stops speech, so the next test starts
 * with nothing playing.
 */
package com.baidu.tts.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.speech.spil.sdk.aec.PlayCache;
import com.baidu.tts.TtsErrorEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.TtsServer;

@RunWith(RobolectricTestRunner.class)
public class SpeechSynthesizerTest {

    private final List<String> events = new ArrayList<>();
    /**
     * Counts the bytes handed to any AudioTrack; the listener registered in setUp adds them up.
     */
    private final AtomicInteger played = new AtomicInteger();
    private final SpeechSynthesizer synthesizer = SpeechSynthesizer.getInstance();

    private final SpeechSynthesizerListener listener = new SpeechSynthesizerListener() {
        public void onSynthesizeStart(String id) { add("synthesizeStart " + id); }
        public void onSynthesizeDataArrived(String id, byte[] audio, int progress, int engineType) { add("data " + id); }
        public void onSynthesizeFinish(String id) { add("synthesizeFinish " + id); }
        public void onSpeechStart(String id) { add("speechStart " + id); }
        public void onSpeechProgressChanged(String id, int progress) { add("progress " + id); }
        public void onSpeechFinish(String id) { add("speechFinish " + id); }
        public void onError(String id, SpeechError error) { add("error " + id + " " + error.code); }
    };

    private synchronized void add(String event) {
        events.add(event);
        notifyAll();
    }

    /**
     * Fails the test if the event never arrives. It returns a copy, so callbacks that come later
     * do not change the list the test inspects.
     */
    private synchronized List<String> await(String event) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !events.contains(event) && System.currentTimeMillis() < end; ) {
            wait(200);
        }
        assertTrue(event + " in " + events, events.contains(event));
        return new ArrayList<>(events);
    }

    /** Checks the order of one utterance's synthesis and playback callbacks. */
    private static void assertInOrder(List<String> events, String id) {
        // Keeps only this id's events, reduced to their kind, so "data 0" becomes "data". Error
        // events from init end in a code rather than an id and drop out here.
        List<String> kinds = new ArrayList<>();
        for (String event : events) {
            if (event.endsWith(" " + id)) {
                kinds.add(event.substring(0, event.indexOf(' ')));
            }
        }
        // Repeated data and progress events collapse to one, so each list expects a start, one run
        // of data or progress, and a finish. The first data must come before playback starts, and
        // synthesis must finish before playback finishes.
        assertEquals(Arrays.asList("synthesizeStart", "data", "synthesizeFinish"), distinct(kinds, "synthesize", "data"));
        assertEquals(Arrays.asList("speechStart", "progress", "speechFinish"), distinct(kinds, "speech", "progress"));
        assertTrue(kinds.toString(), kinds.indexOf("data") < kinds.indexOf("speechStart")
                && kinds.indexOf("synthesizeFinish") < kinds.indexOf("speechFinish"));
    }

    /**
     * Keeps the kinds that start with any of the prefixes and drops a kind equal to the one just
     * kept. With the prefixes synthesize and data, [synthesizeStart, data, data, synthesizeFinish]
     * becomes [synthesizeStart, data, synthesizeFinish].
     */
    private static List<String> distinct(List<String> kinds, String... prefixes) {
        List<String> result = new ArrayList<>();
        for (String kind : kinds) {
            if (Arrays.stream(prefixes).anyMatch(kind::startsWith) && (result.isEmpty() || !result.get(result.size() - 1).equals(kind))) {
                result.add(kind);
            }
        }
        return result;
    }

    @Before
    public void setUp() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
        // add is synchronized on this test, so callbacks fired on other threads during init wait
        // until this block finishes.
        synchronized (this) {
            File dir = RuntimeEnvironment.getApplication().getDir("baiduTTS", 0);
            synthesizer.setContext(RuntimeEnvironment.getApplication());
            synthesizer.setSpeechSynthesizerListener(listener);
            synthesizer.setParam("URL", "http://localhost:" + TtsServer.start(0) + "/text2audio");
            synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, new File(dir, "text.dat").getPath());
            synthesizer.setAppId("12345");
            synthesizer.setApiKey("ak", "sk");
            // Default mix mode goes online whenever any network is connected.
            synthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
            synthesizer.initTts(TtsMode.MIX);
        }
    }

    @After
    public void tearDown() {
        synthesizer.stop();
    }

    @Test
    public void speakPlaysTheTextWithCallbacksInOrderAfterOneInitError() throws Exception {
        synthesizer.speak("今天天气很好");
        List<String> events = await("speechFinish 0");
        assertInOrder(events, "0");
        // Exactly one error arrives, and its id is null because it comes from init rather than
        // from an utterance. More than 32000 bytes is over one second of 16 kHz 16-bit audio.
        assertEquals(1, events.stream().filter(e -> e.startsWith("error")).count());
        assertTrue(events.contains("error null " + TtsErrorEnum.MIX_ENGINE_OFFLINE_INIT_FAILURE.getCode()));
        assertTrue("bytes played " + played, played.get() > 32000);
    }

    @Test
    public void batchSpeaksEachTextInTurn() throws Exception {
        assertEquals(0, synthesizer.batchSpeak(Arrays.asList(bag("Hello", "0"), bag("World", "1"))));
        List<String> events = await("speechFinish 1");
        assertInOrder(events, "0");
        assertInOrder(events, "1");
        // The second utterance starts playing only after the first has finished.
        assertTrue(events.indexOf("speechFinish 0") < events.indexOf("speechStart 1"));
    }

    @Test
    public void emptyTextIsRefusedAndNothingOfItsBatchIsQueued() throws Exception {
        int code = TtsErrorEnum.TEXT_IS_EMPTY.getCode();
        // An empty text is refused at once. In the batch, the empty second bag refuses the whole
        // batch, so "Hello" is never synthesized, though both ids get an error callback.
        assertEquals(code, synthesizer.speak(""));
        assertEquals(code, synthesizer.batchSpeak(Arrays.asList(bag("Hello", "0"), bag("", "1"))));
        synthesizer.speak("好");
        List<String> events = await("speechFinish 0");
        assertTrue(events.containsAll(Arrays.asList("error 0 " + code, "error 1 " + code)));
        // Only "好" starts synthesis.
        assertEquals(1, events.stream().filter(e -> e.startsWith("synthesizeStart")).count());
    }

    @Test
    public void stopSilencesALongTextAndTheNextTextStillPlays() throws Exception {
        synthesizer.speak("第一句话说得很长很长。第二句话也说得很长很长。第三句话还是很长很长。第四句话终于到了最后。");
        await("speechStart 0");
        // Stopping after half a second of playback must halt further writes, so the byte count
        // stays the same a second later. It must also be under two seconds of 16 kHz 16-bit audio.
        Thread.sleep(500);
        synthesizer.stop();
        int atStop = played.get();
        Thread.sleep(1000);
        assertEquals(atStop, played.get());
        assertTrue("bytes played " + atStop, atStop < 32000 * 2);
        synthesizer.speak("好");
        assertTrue(await("speechFinish 0").indexOf("synthesizeStart 0") >= 0);
    }

    @Test
    public void withAecEnabledThePlayedAudioBecomesTheEchoReference() throws Exception {
        // A rise in the cycle buffer's limit during this utterance shows the played audio reached
        // the AEC play cache.
        long before = PlayCache.cycleBuffer.getLimit();
        assertEquals(0, synthesizer.setParam("ENABLE_AEC", "1"));
        try {
            synthesizer.speak("好");
            await("speechFinish 0");
        } finally {
            // AEC is switched off in finally, so later tests on the singleton play without it.
            synthesizer.setParam("ENABLE_AEC", "0");
        }
        assertTrue(PlayCache.cycleBuffer.getLimit() - before > 0);
    }

    private static SpeechSynthesizeBag bag(String text, String id) {
        SpeechSynthesizeBag bag = new SpeechSynthesizeBag();
        bag.setText(text);
        bag.setUtteranceId(id);
        return bag;
    }
}
