package com.baidu.tts.client;

import com.baidu.tts.TtsErrorEnum;
import com.baidu.tts.TtsFileUtils;

import java.util.HashMap;

/**
 * A text to synthesize with its utterance id, parameters and mode.
 */
public class TtsEntity {

    private String text;
    private String currentUtteranceId;
    private HashMap<String, Object> ttsParams;
    private TtsMode ttsMode;

    /**
     * Returns 0, or the code of the text's error (empty, too long, not GBK), which leaves the text
     * unset.
     */
    public int setText(String text) {
        // The same check batchSpeak makes, so a text accepted here passes it too.
        TtsErrorEnum error = TtsFileUtils.validateText(text);
        if (error != null) {
            return error.getCode();
        }
        // A refused text leaves any earlier text in place.
        this.text = text;
        return 0;
    }

    public String getText() {
        return text;
    }

    public void setCurrentUtteranceId(String currentUtteranceId) {
        this.currentUtteranceId = currentUtteranceId;
    }

    public String getCurrentUtteranceId() {
        return currentUtteranceId;
    }

    /**
     * The map is kept as given, so later changes by the caller show through here.
     */
    public void setTtsParams(HashMap<String, Object> ttsParams) {
        this.ttsParams = ttsParams;
    }

    public HashMap<String, Object> getTtsParams() {
        return ttsParams;
    }

    public void setTtsMode(TtsMode ttsMode) {
        this.ttsMode = ttsMode;
    }

    public TtsMode getTtsMode() {
        return ttsMode;
    }
}
