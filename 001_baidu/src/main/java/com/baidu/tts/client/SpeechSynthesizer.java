package com.baidu.tts.client;

import android.content.Context;

import com.baidu.tts.TtsErrorEnum;
import com.baidu.tts.TtsFileUtils;
import com.baidu.tts.TtsGlobalContext;
import com.baidu.tts.TtsParamKey;
import com.baidu.tts.TtsParamSetter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry point: set the context, the listener and the parameters, call initTts, then
 * speak texts; the listener hears of each utterance.
 */
public class SpeechSynthesizer {

    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String PARAM_AUTH_SN = "auth_sn";
    public static final String MIX_MODE_DEFAULT = "DEFAULT";

    private static final Map<String, TtsParamKey> PARAM_KEYS = new HashMap<>();

    static {
        PARAM_KEYS.put(PARAM_TTS_TEXT_MODEL_FILE, TtsParamKey.OFFLINE_MODEL);
        PARAM_KEYS.put(PARAM_TTS_SPEECH_MODEL_FILE, TtsParamKey.OFFLINE_SPEAKER);
        PARAM_KEYS.put(PARAM_SPEAKER, TtsParamKey.ONLINE_SPEAKER);
        PARAM_KEYS.put(PARAM_MIX_MODE, TtsParamKey.MIX_MODE);
        PARAM_KEYS.put(PARAM_AUTH_SN, TtsParamKey.AUTH_SERIAL_NUMBER);
    }

    private static final SpeechSynthesizer INSTANCE = new SpeechSynthesizer();

    private final Map<TtsParamKey, String> params = new LinkedHashMap<>();
    private String appId = "";
    private TtsParamSetter paramSetter = new TtsParamSetter(appId);
    private SpeechSynthesizerListener listener;
    private TtsMode ttsMode;

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        TtsGlobalContext.getInstance().setContext(context);
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the PARAM_* keys and the names of TtsParamKey's constants. Returns 0, or the
     * TTS_PARAMETER_INVALID code for an unknown key or a value the key rejects.
     */
    public synchronized int setParam(String key, String value) {
        TtsParamKey paramKey = PARAM_KEYS.get(key);
        if (paramKey == null) {
            try {
                paramKey = TtsParamKey.valueOf(key);
            } catch (RuntimeException e) {
                return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
            }
        }
        int result = paramSetter.setParam(paramKey, value);
        if (result == 0) {
            params.put(paramKey, value);
        }
        return result;
    }

    /**
     * The parameters set so far, also those set before, carry over to the new app id.
     */
    public synchronized int setAppId(String appId) {
        this.appId = appId == null ? "" : appId;
        paramSetter = new TtsParamSetter(this.appId);
        for (Map.Entry<TtsParamKey, String> entry : params.entrySet()) {
            paramSetter.setParam(entry.getKey(), entry.getValue());
        }
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        int result = setParam(TtsParamKey.API_KEY.name(), apiKey);
        return result != 0 ? result : setParam(TtsParamKey.SECRET_KEY.name(), secretKey);
    }

    public synchronized int initTts(TtsMode ttsMode) {
        this.ttsMode = ttsMode;
        return 0;
    }

    public int speak(String text) {
        TtsErrorEnum error = TtsFileUtils.validateText(text);
        return error == null ? 0 : error.getCode();
    }

    public int batchSpeak(List<SpeechSynthesizeBag> bags) {
        for (SpeechSynthesizeBag bag : bags) {
            TtsErrorEnum error = TtsFileUtils.validateText(bag.getText());
            if (error != null) {
                return error.getCode();
            }
        }
        return 0;
    }

    public int stop() {
        return 0;
    }
}
