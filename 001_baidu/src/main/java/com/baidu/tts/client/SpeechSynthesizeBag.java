package com.baidu.tts.client;

/**
 * One text of a batch, with its utterance id.
 */
public class SpeechSynthesizeBag {

    private String text;
    private String utteranceId;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUtteranceId() {
        return utteranceId;
    }

    /**
     * Passed back in every callback for this text; speak always uses "0".
     */
    public void setUtteranceId(String utteranceId) {
        this.utteranceId = utteranceId;
    }
}
