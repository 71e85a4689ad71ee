/*
 * Runs TTSPlugin through PluginHost: start initializes the SDK with the given app parameters, and
 * the tests then evaluate the script functions Speak and StopSpeak. PluginHost.audio collects the
 * bytes played, and PluginHost.toasts collects the messages shown. Expected toasts are built by
 * toast from an error's code and description. Without the KEYS parameters, init fails
 * authentication.
 */
package com.vellelia.yeslibrary.baidutts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.tts.TtsErrorEnum;
import com.baidu.tts.client.SpeechSynthesizer;
import com.vellelia.yeslibrary.app.PluginHost;
import com.vellelia.yeslibrary.ui.form.function.parser.ViewFunctionImplMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.TtsServer;

/** The plug-in's jobs as its host runs them (PluginHost), against the TTS server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TTSPluginTest {
	/**
	 * Supplies the first three app parameters listed by getAppParaToMetaDataKeyArray; the serial
	 * number is left unset.
	 */
	private static final Map<String, String> KEYS = Map.of("baiduTTSAppId", "1", "baiduTTSApiKey", "key", "baiduTTSSecKey", "secret");
	private final Application app = RuntimeEnvironment.getApplication();

	private void start(Map<String, String> appParameters) throws Exception {
		// The synthesizer is shared with other tests, which may have pointed it at another server.
		TtsServer.stop();
		// The server is restarted on its default port, and the singleton is pointed at it before
		// the plug-in starts.
		SpeechSynthesizer.getInstance().setParam("URL", "http://localhost:" + TtsServer.start(TtsServer.DEFAULT_PORT) + "/text2audio");
		PluginHost.start(app, new TTSPlugin(), appParameters);
		// Waits for init's callbacks and toasts to settle before the test inspects them.
		PluginHost.waitUntilQuiet(PluginHost.QUIET_MS);
	}

	private String toast(TtsErrorEnum error) {
		// Formats the R.string.error text with the error's code and description, the same text the
		// plug-in shows.
		return app.getString(R.string.error, String.valueOf(error.getCode()), error.getDescription());
	}

	/**
	 * Clears the audio, requires Speak to return true, waits up to the timeout for quiet and
	 * returns the bytes played. Two equal texts should therefore give twice the bytes of one.
	 */
	private int speak(Object... texts) throws Throwable {
		PluginHost.audio.reset();
		assertEquals(true, PluginHost.eval("Speak", texts));
		PluginHost.waitUntilQuiet(PluginHost.TIMEOUT_MS);
		return PluginHost.audio.size();
	}

	@Test
	public void initSDKRegistersSpeakAndStopSpeakAndCopiesTheModels() throws Exception {
		start(KEYS);
		assertTrue(ViewFunctionImplMap.getViewInstance().getFunctionNames().containsAll(Arrays.asList("Speak", "StopSpeak")));
		// Exactly two .dat assets are expected, and each must be copied unchanged into the app's
		// "baiduTTS" directory.
		List<String> models = Arrays.stream(app.getAssets().list("")).filter(name -> name.endsWith(".dat")).toList();
		assertEquals(2, models.size());
		for (String model : models) {
			try (InputStream asset = app.getAssets().open(model)) {
				assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(app.getDir("baiduTTS", 0), model).toPath()));
			}
		}
	}

	@Test
	public void withoutTheAppParametersNeitherEngineSignsIn() throws Exception {
		String[][] table = new TTSPlugin().getAppParaToMetaDataKeyArray();
		// Column 0 of the table holds the app parameter names in this order.
		assertEquals(Arrays.asList("baiduTTSAppId", "baiduTTSApiKey", "baiduTTSSecKey", "baiduTTSSN"), Arrays.stream(table).map(row -> row[0]).toList());
		start(Collections.emptyMap());
		// With no keys, the single toast is the MIX auth failure.
		assertEquals(List.of(toast(TtsErrorEnum.MIX_ENGINE_AUTH_FAILURE)), PluginHost.toasts);
	}

	@Test
	public void speakPlaysOneTextOnlineAfterTheOfflineInitError() throws Throwable {
		start(KEYS);
		// More than half a second of audio plays online, and the single toast is the offline init
		// failure.
		assertTrue("bytes played " + speak("你好"), PluginHost.seconds() > 0.5);
		assertEquals(List.of(toast(TtsErrorEnum.MIX_ENGINE_OFFLINE_INIT_FAILURE)), PluginHost.toasts);
	}

	@Test
	public void speakOfSeveralTextsPlaysEach() throws Throwable {
		start(KEYS);
		int once = speak("Hello");
		assertTrue(once > 0);
		assertEquals(2 * once, speak("Hello", "Hello"));
	}

	@Test
	public void stopSpeakSilencesALongText() throws Throwable {
		start(KEYS);
		PluginHost.eval("Speak", "第一句话说得很长很长。第二句话也说得很长很长。第三句话还是很长很长。第四句话终于到了最后。");
		// Waits up to 60 seconds, in 100 ms steps, for the first audio before stopping.
		for (int i = 0; i < 600 && PluginHost.audio.size() == 0; i++) {
			PluginHost.waitFor(100);
		}
		assertEquals(true, PluginHost.eval("StopSpeak"));
		PluginHost.waitUntilQuiet(PluginHost.QUIET_MS);
		// Some audio played, but less than two seconds of it, well short of the four long
		// sentences.
		assertTrue("seconds played " + PluginHost.seconds(), PluginHost.seconds() > 0 && PluginHost.seconds() < 2);
	}

	@Test
	public void anErrorShowsAsAToast() throws Throwable {
		start(KEYS);
		// Speak still returns true for empty text, and the refusal appears as the latest toast.
		speak("");
		assertEquals(toast(TtsErrorEnum.TEXT_IS_EMPTY), PluginHost.toasts.get(PluginHost.toasts.size() - 1));
	}
}
