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
     * The returned decoder may hold a zero native handle if init failed, since init's return code
     * is dropped here.
     */
    public static IDecoder createOpusDecoder(int sampleRate, int channels,
                                             int packetTimeInMs) {
        OpusDecoder od = new OpusDecoder();
        od.init(sampleRate, channels, packetTimeInMs);
        return od;
    }

    public static OpusEncoder createOpusEncoder(int sampleRate) {
        OpusEncoder speechEncode = new OpusEncoder();
        speechEncode.initEncode(sampleRate);
        return speechEncode;
    }
}
