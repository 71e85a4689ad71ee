package com.vellelia.yeslibrary.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.vellelia.yeslibrary.ui.form.expr.ViewEvalContext;
import com.vellelia.yeslibrary.ui.form.function.parser.ViewFunctionImplMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import stubs.ConfigServer;
import stubs.TtsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the host app that loads the plug-in, on the Robolectric device (stubs.Device):
 * creates the plug-in, writes the app parameters into the application's meta-data under the keys of
 * its table, calls initSDK, evaluates Speak and StopSpeak as view expressions do, and collects the
 * toasts shown and the audio played. The TTS server and configuration server stand-ins run on their
 * default ports meanwhile; the configuration the SDK stored from the latter is printed.
 * Arguments: [APP_PARAMETER=VALUE ...] [--stop-after=MS] [TEXT ...]; one text is Speak(text),
 * several are Speak(a, b, ...). The audio goes to target/speak.wav.
 */
public class PluginHost {
	private static final String PLUGIN_CLASS = "com.vellelia.yeslibrary.baidutts.TTSPlugin";
	/** The audio is taken as finished after this long without audio or toasts. */
	public static final long QUIET_MS = 3000;
	public static final long TIMEOUT_MS = 60000;

	public static final List<String> toasts = new ArrayList<>();
	public static final ByteArrayOutputStream audio = new ByteArrayOutputStream();
	private static volatile AudioFormat audioFormat;
	private static volatile long lastActivity;
	private static final ShadowAudioTrack.OnAudioDataWrittenListener AUDIO_LISTENER = (track, data, format) -> {
		synchronized (audio) {
			audioFormat = format;
			audio.write(data, 0, data.length);
		}
		lastActivity = System.currentTimeMillis();
	};

	public static void main(String[] args) throws Throwable {
		Application app = RuntimeEnvironment.getApplication();
		IPlugin plugin = (IPlugin) Class.forName(PLUGIN_CLASS).getDeclaredConstructor().newInstance();
		Map<String, String> appParameters = new LinkedHashMap<>();
		List<String> texts = new ArrayList<>();
		long stopAfter = -1;
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (arg.startsWith("--stop-after=")) {
				stopAfter = Long.parseLong(arg.substring(eq + 1));
			} else if (eq > 0 && metaDataKey(plugin, arg.substring(0, eq)) != null) {
				appParameters.put(arg.substring(0, eq), arg.substring(eq + 1));
			} else {
				texts.add(arg);
			}
		}
		System.out.println("App parameter -> meta-data key = value:");
		for (String[] row : plugin.getAppParaToMetaDataKeyArray()) {
			System.out.println("  " + row[0] + " -> " + row[1] + " = " + appParameters.getOrDefault(row[0], ""));
		}
		TtsServer.start(TtsServer.DEFAULT_PORT);
		ConfigServer configServer = new ConfigServer(ConfigServer.DEFAULT_PORT, ConfigServer.DEFAULT_SETTINGS);
		try {
			start(app, plugin, appParameters);
		} finally {
			System.out.println("Registered functions: " + ViewFunctionImplMap.getViewInstance().getFunctionNames());
			File[] models = app.getDir("baiduTTS", 0).listFiles();
			for (File model : models == null ? new File[0] : models) {
				System.out.println("Model file: " + model + " (" + model.length() + " bytes)");
			}
		}
		waitUntilQuiet(QUIET_MS);
		System.out.println("Speak(" + (texts.isEmpty() ? "" : "\"" + String.join("\", \"", texts) + "\"") + ") = " + eval("Speak", texts.toArray()));
		if (stopAfter >= 0) {
			waitFor(stopAfter);
			System.out.println("StopSpeak() = " + eval("StopSpeak"));
		}
		waitUntilQuiet(stopAfter >= 0 ? QUIET_MS : TIMEOUT_MS);
		TtsServer.stop();
		configServer.stop();
		// The SDK stores it under its product id, 0 while the app sets none.
		System.out.println("Stored configuration: " + app.getSharedPreferences("AndroidTTS_0", 0).getString("config_json", null));
		File wav = new File("target/speak.wav");
		writeWav(wav);
		System.out.println("Audio: " + wav.getPath() + " (" + audio.size() + " bytes, " + seconds() + " s)");
	}

	/** Writes the app parameters into the meta-data under the plug-in's keys and calls initSDK. */
	public static void start(Application app, IPlugin plugin, Map<String, String> appParameters) {
		toasts.clear();
		audio.reset();
		ShadowAudioTrack.removeAudioDataListener(AUDIO_LISTENER);
		ShadowAudioTrack.addAudioDataListener(AUDIO_LISTENER);
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		Bundle metaData = info.metaData == null ? info.metaData = new Bundle() : info.metaData;
		for (Map.Entry<String, String> parameter : appParameters.entrySet()) {
			metaData.putString(metaDataKey(plugin, parameter.getKey()), parameter.getValue());
		}
		plugin.initSDK(app);
	}

	private static String metaDataKey(IPlugin plugin, String appParameter) {
		for (String[] row : plugin.getAppParaToMetaDataKeyArray()) {
			if (row[0].equals(appParameter)) {
				return row[1];
			}
		}
		return null;
	}

	/** Evaluates a registered function as a view expression does. */
	public static Object eval(String name, Object... args) throws Throwable {
		return ViewFunctionImplMap.getViewInstance().eval(name, new ViewEvalContext(), args, null);
	}

	/** Runs the main looper for ms, printing each toast shown. */
	public static void waitFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			idle();
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Runs the main looper until audio or a toast has come and then none for a while, or until
	 * firstMs has passed with none.
	 */
	public static void waitUntilQuiet(long firstMs) throws InterruptedException {
		long start = System.currentTimeMillis();
		int toastCount = toasts.size();
		int audioSize = audio.size();
		lastActivity = start;
		do {
			idle();
		} while (System.currentTimeMillis() - lastActivity < (toasts.size() > toastCount || audio.size() > audioSize ? QUIET_MS : firstMs)
				&& System.currentTimeMillis() - start < TIMEOUT_MS);
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (int i = toasts.size(); i < shown.size(); i++) {
			String text = ReflectionHelpers.getField(Shadow.extract(shown.get(i)), "text");
			toasts.add(text);
			System.out.println("Toast: " + text);
			lastActivity = System.currentTimeMillis();
		}
		Thread.sleep(20);
	}

	public static double seconds() {
		AudioFormat format = audioFormat;
		return format == null ? 0 : (double) audio.size() / format.getFrameSizeInBytes() / format.getSampleRate();
	}

	/** Saves the audio played as a WAV file (PCM, in the format the AudioTrack was given). */
	private static void writeWav(File file) throws IOException {
		AudioFormat format = audioFormat;
		int channels = format == null ? 1 : format.getChannelCount();
		int rate = format == null ? 16000 : format.getSampleRate();
		int frame = format == null ? 2 : format.getFrameSizeInBytes();
		byte[] data = audio.toByteArray();
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * frame)
				.putShort((short) frame).putShort((short) (8 * frame / channels)).put("data".getBytes()).putInt(data.length);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(header.array());
			out.write(data);
		}
	}
}
