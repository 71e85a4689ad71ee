/*
 * Sets up Baidu speech synthesis at app start and registers the Speak and StopSpeak expression
 * functions. initSDK first copies the two model files from assets into a private baiduTTS folder.
 * It then points the singleton synthesizer at those copies, attaches a listener that only reports
 * errors, fills in credentials read from manifest meta-data and calls initTts last. Errors reach
 * the user as short Toasts through a handler bound to the main looper.
 */
package com.vellelia.yeslibrary.baidutts;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.vellelia.yeslibrary.app.AppInterface;
import com.vellelia.yeslibrary.app.IPlugin;
import com.vellelia.yeslibrary.common.util.LogUtils;
import com.vellelia.yeslibrary.ui.form.function.parser.ViewFunctionImplMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class TTSPlugin implements IPlugin {

	/**
	 * Manifest meta-data keys for the credentials; getAppParaToMetaDataKeyArray links each one to
	 * an app parameter name.
	 */
	private final static String APP_ID = "com.vellelia.yeslibrary.baidutts.APP_ID";
	private final static String API_KEY = "com.vellelia.yeslibrary.baidutts.API_KEY";
	private final static String SECRET_KEY = "com.vellelia.yeslibrary.baidutts.SECRET_KEY";
	private final static String SN = "com_vellelia_yeslibrary_baidutts_SN";
	/**
	 * Asset names, also used unchanged as the file names inside the private folder.
	 */
	private final static String SPEECH_FEMALE_MODEL_NAME = "bd_etts_navi_speech_f7_mand_eng_high_am-style24k_v4.6.0_20210721.dat";
	private final static String TEXT_MODEL_NAME = "bd_etts_common_text_txt_all_mand_eng_middle_big_v4.1.0_20211223.dat";
	private final static String BAIDU_TTS_DIR_NAME = "baiduTTS";

	@Override
	public void initSDK(Application context) {
		ViewFunctionImplMap.getViewInstance().regFunctionImplCluster(new TTSFunImplCluster());
		// isCover is true, so both models are copied again on every start, replacing any earlier
		// copy.
		copyFromAssetsToBaiduTTSDir(context, true, SPEECH_FEMALE_MODEL_NAME, SPEECH_FEMALE_MODEL_NAME);
		copyFromAssetsToBaiduTTSDir(context, true, TEXT_MODEL_NAME, TEXT_MODEL_NAME);
		SpeechSynthesizer speechSynthesizer = SpeechSynthesizer.getInstance();
		speechSynthesizer.setContext(context);
		// The handler runs on the main looper, so the Toast from onError is shown on the main
		// thread whatever thread delivers the callback.
		final Handler handler = new TTSHandler(context);
		speechSynthesizer.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {
			@Override
			public void onSynthesizeStart(String utteranceId) {

			}

			@Override
			public void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress, int engineType) {

			}

			@Override
			public void onSynthesizeFinish(String utteranceId) {

			}

			@Override
			public void onSpeechStart(String utteranceId) {

			}

			@Override
			public void onSpeechProgressChanged(String utteranceId, int progress) {

			}

			@Override
			public void onSpeechFinish(String utteranceId) {

			}

			@Override
			public void onError(String utteranceId, SpeechError speechError) {
				// Formats the error string resource with the code and description as arguments;
				// the handler turns this text into a Toast.
				Message msg = Message.obtain();
				msg.obj = context.getString(R.string.error, String.valueOf(speechError.code), speechError.description);
				handler.sendMessage(msg);
			}
		});
		// Model paths must match where copyFromAssetsToBaiduTTSDir wrote them, since both use
		// getBaiduTTSDirFile with the same names.
		speechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, getBaiduTTSDirFile(context, TEXT_MODEL_NAME).getPath());
		speechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, getBaiduTTSDirFile(context, SPEECH_FEMALE_MODEL_NAME).getPath());
		// Missing meta-data falls back to an empty string rather than null.
		speechSynthesizer.setAppId(AppInterface.getMetaStringValue(context, APP_ID, ""));
		speechSynthesizer.setApiKey(AppInterface.getMetaStringValue(context, API_KEY, ""), AppInterface.getMetaStringValue(context, SECRET_KEY, ""));
		speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
		speechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
		speechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUTH_SN, AppInterface.getMetaStringValue(context, SN, ""));
		// Called after all setters so the engine starts with the model paths, keys and mix mode
		// set above.
		speechSynthesizer.initTts(TtsMode.MIX);
	}

	/**
	 * With isCover false an existing file is kept. The copy goes to a temporary file that replaces
	 * the file only when complete; IO failures are only logged and leave the file as it was.
	 */
	private void copyFromAssetsToBaiduTTSDir(Context context, boolean isCover, String source, String dest) {
		File file = getBaiduTTSDirFile(context, dest);
		if (isCover || !file.exists()) {
			File tmp = new File(file.getPath() + ".tmp");
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = context.getResources().getAssets().open(source);
				fos = new FileOutputStream(tmp);
				byte[] buffer = new byte[1024];
				int size = 0;
				// read returns -1 at the end of the asset, which ends the loop; each chunk is at
				// most 1024 bytes.
				while ((size = is.read(buffer, 0, 1024)) >= 0) {
					fos.write(buffer, 0, size);
				}
				// Closed before the rename so all bytes are written out; the second close in
				// finally has no effect on an already closed stream.
				fos.close();
				if (!tmp.renameTo(file)) {
					throw new IOException("cannot rename " + tmp + " to " + file);
				}
			} catch (IOException e) {
				LogUtils.printStackTrace(e);
				// Removes the partial temp file; the target keeps its previous contents, if any.
				tmp.delete();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						LogUtils.printStackTrace(e);
					}
				}
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					LogUtils.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * Builds the path only; it creates the folder when needed but never creates or checks the file
	 * itself.
	 */
	private File getBaiduTTSDirFile(Context context, String fileName) {
		// getDir places the folder in app-private internal storage.
		File baiduTTSDirFile = context.getDir(BAIDU_TTS_DIR_NAME, Context.MODE_PRIVATE);
		if (!baiduTTSDirFile.exists()) {
			baiduTTSDirFile.mkdirs();
		}
		return new File(baiduTTSDirFile, fileName);
	}

	private static class TTSHandler extends Handler {
		/**
		 * Held weakly so the handler does not keep the context alive; once the reference is
		 * cleared, messages are dropped without a Toast.
		 */
		private final WeakReference<Context> mContext;

		private TTSHandler(Application context) {
			super(Looper.getMainLooper());
			mContext = new WeakReference<>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Context context = mContext.get();
			if (context != null) {
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public String[][] getAppParaToMetaDataKeyArray() {
		// Pairs each app parameter name with the meta-data key that initSDK reads.
		return new String[][] { { "baiduTTSAppId", APP_ID }, { "baiduTTSApiKey", API_KEY }, { "baiduTTSSecKey", SECRET_KEY }, { "baiduTTSSN", SN } };
	}
}
