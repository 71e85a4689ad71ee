package com.baidu.tts.client;

import java.util.HashMap;

/**
 * Types that synthesis responses are built from.
 */
public interface SynthesizerResponse {

    /**
     * An entity synthesized ahead of its use.
     */
    interface IPreLoadEntity {

        void setPreLoadEnd(boolean preLoadEnd);

        /**
         * Same signature as TtsEntity.setText, which returns 0 or a TtsErrorEnum code.
         */
        int setText(String text);

        void setCurrentUtteranceId(String currentUtteranceId);

        void setTtsParams(HashMap<String, Object> ttsParams);

        void setTtsMode(TtsMode ttsMode);
    }
}
