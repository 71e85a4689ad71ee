package com.baidu.tts;

/**
 * Receives the audio the engines synthesize, in order.
 */
public interface SynthesizerListener {

    /**
     * @param audio    16-bit mono PCM
     * @param progress the number of characters of the request's text synthesized
     */
    void onSynthesizeDataArrived(SynthesisRequest request, SpeechSource source, byte[] audio, SampleRate rate,
            int progress);
}
