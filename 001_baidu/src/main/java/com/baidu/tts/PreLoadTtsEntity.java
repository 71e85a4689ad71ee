/*
 * A TtsEntity that also carries a preload-finished flag and its own utterance id, so it can serve
 * as a SynthesizerResponse.IPreLoadEntity. Its other overrides only pass their arguments to
 * TtsEntity and add no logic.
 */
package com.baidu.tts;

import com.baidu.tts.client.SynthesizerResponse;
import com.baidu.tts.client.TtsEntity;
import com.baidu.tts.client.TtsMode;

import java.util.HashMap;

/**
 * 预加载合成实体类
 */
public class PreLoadTtsEntity extends TtsEntity implements SynthesizerResponse.IPreLoadEntity {

    /**
     * Kept apart from the id given to setCurrentUtteranceId, which is passed on to TtsEntity rather
     * than stored in this field.
     */
    private String utteranceId;

    /**
     * Starts false; it is set through the IPreLoadEntity method and read back with getPreLoadEnd.
     */
    private boolean preLoadEnd;

    public boolean getPreLoadEnd() {
        return preLoadEnd;
    }

    @Override
    public void setPreLoadEnd(boolean preLoadEnd) {
        this.preLoadEnd = preLoadEnd;
    }

    @Override
    public int setText(String text) {
        return super.setText(text);
    }

    public String getUtteranceId() {
        return utteranceId;
    }

    public void setUtteranceId(String utteranceId) {
        this.utteranceId = utteranceId;
    }

    @Override
    public void setCurrentUtteranceId(String currentUtteranceId) {
        super.setCurrentUtteranceId(currentUtteranceId);
    }

    /**
     * 设置合成发音人等参数
     *
     * @param ttsParams
     */
    @Override
    public void setTtsParams(HashMap<String, Object> ttsParams) {
        super.setTtsParams(ttsParams);
    }

    @Override
    public void setTtsMode(TtsMode ttsMode) {
        super.setTtsMode(ttsMode);
    }

}
