/*
 * Exposes text-to-speech to the form expression engine as two functions, Speak and StopSpeak. Each
 * is backed by a handler class that drives the shared SpeechSynthesizer singleton and returns
 * true.
 */
package com.vellelia.yeslibrary.baidutts;

import com.baidu.tts.client.SpeechSynthesizeBag;
import com.baidu.tts.client.SpeechSynthesizer;
import com.vellelia.yeslibrary.ui.form.expr.BaseViewFunctionImpl;
import com.vellelia.yeslibrary.ui.form.expr.ViewEvalContext;
import com.vellelia.yigo.parser.BaseFunImplCluster;
import com.vellelia.yigo.parser.IExecutor;

import java.util.ArrayList;
import java.util.List;

public class TTSFunImplCluster extends BaseFunImplCluster {
	@Override
	public Object[][] getImplTable() {
		// Each row pairs the function name used in expressions with the class that evaluates it.
		return new Object[][] { { "Speak", SpeakImpl.class }, { "StopSpeak", StopSpeakImpl.class }, };
	}

	private static class SpeakImpl extends BaseViewFunctionImpl {
		@Override
		public Object evalImpl(String name, final ViewEvalContext context, final Object[] args, IExecutor executor) throws Throwable {
			SpeechSynthesizer speechSynthesizer = SpeechSynthesizer.getInstance();
			int len = args.length;
			// One argument is spoken directly. Any other count, including zero, goes through
			// batchSpeak with one bag per argument; for example, three arguments give bags with
			// utterance ids "0", "1" and "2".
			if (len == 1) {
				speechSynthesizer.speak(getString(0));
			} else {
				List<SpeechSynthesizeBag> bags = new ArrayList<>(len);
				for (int i = 0; i < len; i++) {
					bags.add(newSpeechSynthesizeBag(getString(i), String.valueOf(i)));
				}
				speechSynthesizer.batchSpeak(bags);
			}
			return true;
		}
	}

	private static class StopSpeakImpl extends BaseViewFunctionImpl {
		@Override
		public Object evalImpl(String name, final ViewEvalContext context, final Object[] args, IExecutor executor) throws Throwable {
			SpeechSynthesizer speechSynthesizer = SpeechSynthesizer.getInstance();
			// Stops through the same singleton that Speak uses, so it halts both single and batch
			// speech started there.
			speechSynthesizer.stop();
			return true;
		}
	}

	/**
	 * Builds one batch item whose utterance id is the argument's position as text.
	 */
	private static SpeechSynthesizeBag newSpeechSynthesizeBag(String text, String utteranceId) {
		SpeechSynthesizeBag speechSynthesizeBag = new SpeechSynthesizeBag();
		speechSynthesizeBag.setText(text);
		speechSynthesizeBag.setUtteranceId(utteranceId);
		return speechSynthesizeBag;
	}
}
