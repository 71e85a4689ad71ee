package com.baidu.tts.client;

/**
 * Callbacks per utterance: synthesis start, each chunk of audio, synthesis end, then playback
 * start, progress and end; or an error. Progress counts the characters of the text done.
 */
public interface SpeechSynthesizerListener {

    /**
     * onSynthesizeStart and onSynthesizeFinish come on the synthesis worker thread; the error for
     * a refused text comes on the thread that called speak.
     */
    void onSynthesizeStart(String utteranceId);

    /**
     * @param engineType 0 for audio from the online engine, 1 for the offline engine
     */
    void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress, int engineType);

    void onSynthesizeFinish(String utteranceId);

    void onSpeechStart(String utteranceId);

    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);

    /**
     * @param utteranceId null for an error of the engines' initialisation
     */
    void onError(String utteranceId, SpeechError speechError);
}
