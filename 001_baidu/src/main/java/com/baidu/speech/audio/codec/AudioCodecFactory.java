package com.baidu.speech.audio.codec;

public class AudioCodecFactory {

    static {
        // Loads the native library once per class load; the native decode and encode methods fail
        // with UnsatisfiedLinkError until it is loaded.
        System.loadLibrary("BaiduSpeechSDK");
    }

    private AudioCodecFactory() {
    }

    /**
     * Returns null if init failed, so no decoder with a zero native handle is handed out.
     */
    public static IDecoder createOpusDecoder(int sampleRate, int channels,
                                             int packetTimeInMs) {
        OpusDecoder od = new OpusDecoder();
        if (od.init(sampleRate, channels, packetTimeInMs) != 0) {
            return null;
        }
        return od;
    }

    public static OpusEncoder createOpusEncoder(int sampleRate) {
        OpusEncoder speechEncode = new OpusEncoder();
        speechEncode.initEncode(sampleRate);
        return speechEncode;
    }
}
