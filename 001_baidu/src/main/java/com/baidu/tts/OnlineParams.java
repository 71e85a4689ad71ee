/*
 * Holds the online engine's request settings; BaseModel.copy clones them field by field, so a copy
 * shares the codec, bitrate and string objects. The defaults are PCM at PCM_16K, language ZH,
 * speed, pitch and volume 5, and a 6000 ms timeout, and getUrl falls back to DEFAULT_URL.
 * setAudioEncode is the only setter that rejects a value; all the others store what they get.
 */
package com.baidu.tts;

import android.text.TextUtils;

/**
 * The online engine's request settings.
 */
public class OnlineParams extends BaseModel {

    /**
     * The synthesis server used when no URL is set: the TTS server on this machine.
     */
    public static final String DEFAULT_URL = "http://localhost:8790/text2audio";

    private int appCode;
    private int productId;
    private String key;
    /**
     * The PCM default goes with the PCM_16K bitrate default; AudioBitrate groups its values by
     * codec through getPcmBitrates and getOpusBitrates.
     */
    private AudioCodec audioEncode = AudioCodec.PCM;
    private AudioBitrate bitrate = AudioBitrate.PCM_16K;
    private String language = "ZH";
    /**
     * 0 until set; this class chooses no other default speaker.
     */
    private int speaker;
    private String apiKey;
    private String secretKey;
    /**
     * With proxyPort it describes a proxy; this class stores both without checking them.
     */
    private String proxyHost;
    private int proxyPort;
    private String url;
    private String audioCtrl;
    private String textCtrl;
    private String lipCtrl;
    private int lipEnable;
    private String statPam;
    private String textPos;
    private float percent;
    private boolean preCreateConnections;
    private String pam;
    private float speed = 5;
    private float pitch = 5;
    private float volume = 5;
    /**
     * Default 6000 ms, applied to the connect and to each read separately.
     */
    private int requestTimeout = 6000;

    public void setAppCode(int appCode) {
        this.appCode = appCode;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getProductId() {
        return productId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns 0, or the TTS_PARAMETER_INVALID code for a null codec, which is not stored.
     */
    public int setAudioEncode(AudioCodec audioEncode) {
        // Checked before storing, so a null keeps the previous codec and the caller gets the error
        // code instead of an exception.
        if (audioEncode == null) {
            return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
        }
        this.audioEncode = audioEncode;
        return 0;
    }

    public AudioCodec getAudioEncode() {
        return audioEncode;
    }

    public void setBitrate(AudioBitrate bitrate) {
        // Unlike setAudioEncode, this stores a null as given, and getBitrate then returns it.
        this.bitrate = bitrate;
    }

    public AudioBitrate getBitrate() {
        return bitrate;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public void setSpeaker(int speaker) {
        this.speaker = speaker;
    }

    public int getSpeaker() {
        return speaker;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setUrl(String url) {
        // A null or empty string makes getUrl fall back to DEFAULT_URL.
        this.url = url;
    }

    /**
     * The URL set, or DEFAULT_URL when none is.
     */
    public String getUrl() {
        // After setUrl(""), getUrl() returns DEFAULT_URL, the same as when no URL was ever set.
        return TextUtils.isEmpty(url) ? DEFAULT_URL : url;
    }

    public void setAudioCtrl(String audioCtrl) {
        this.audioCtrl = audioCtrl;
    }

    public void setTextCtrl(String textCtrl) {
        this.textCtrl = textCtrl;
    }

    public void setLipCtrl(String lipCtrl) {
        this.lipCtrl = lipCtrl;
    }

    public void setLipEnable(int lipEnable) {
        this.lipEnable = lipEnable;
    }

    public void setStatPam(String statPam) {
        this.statPam = statPam;
    }

    public void setTextPos(String textPos) {
        this.textPos = textPos;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public void setPreCreateConnections(boolean preCreateConnections) {
        this.preCreateConnections = preCreateConnections;
    }

    public void setPam(String pam) {
        this.pam = pam;
    }

    public void setSpeed(float speed) {
        // Starts at 5 like pitch and volume; the value is stored as given.
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getPitch() {
        return pitch;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Milliseconds for connecting and for each read.
     */
    public void setRequestTimeout(int requestTimeout) {
        // The limit applies to each step, not to the whole request: with 6000, one connect and
        // three reads may together take about 24 seconds.
        this.requestTimeout = requestTimeout;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }
}
