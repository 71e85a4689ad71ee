/*
 * Holds the offline engine's settings; BaseModel.copy clones it field by field.
 * OfflineSynthesizer.init reads the two model paths, the licence file path, the serial number, the
 * proxy and the licence URL, and the other fields are stored for the engine. Speed, pitch and
 * volume start at 5, every other number starts at 0 and every string starts at null.
 */
package com.baidu.tts;

import android.text.TextUtils;

/**
 * The offline engine's settings: its model files, its licence and the synthesis options.
 */
public class OfflineParams extends BaseModel {

    /**
     * The licence server used when no licence URL is set: the one on this machine.
     */
    public static final String DEFAULT_LICENSE_URL = "http://localhost:8790/license";

    private String offlineResourcePath;
    private String pcmResourcePath;
    private String lipDatPath;
    private String offlineSpeaker;
    private String offlineModel;
    /**
     * When null or empty, init fetches the licence from getLicenseUrl instead of reading a file.
     */
    private String licenseFilePath;
    private String interceptSsml;
    private int appCode;
    /**
     * Posted to the licence server as sn and passed to the native licence check together with the
     * app id.
     */
    private String authSerialNumber;
    private int productId;
    private String language;
    private String convertDatPath;
    private float spec;
    /**
     * Used for the licence request only together with a proxyPort above 0; otherwise the request
     * goes direct.
     */
    private String proxyHost;
    /**
     * 0 or less means no proxy, whatever host is set.
     */
    private int proxyPort;
    private float sleepDivisor;
    private String bilingualMode;
    private String audioCtrl;
    private String textCtrl;
    private int lipEnable;
    private String cityId;
    private String userId;
    private String licenseUrl;
    /**
     * Speed, pitch and volume each start at 5, and their setters store any float as given.
     */
    private float speed = 5;
    private float pitch = 5;
    private float volume = 5;

    public void setOfflineResourcePath(String offlineResourcePath) {
        this.offlineResourcePath = offlineResourcePath;
    }

    public void setPcmResourcePath(String pcmResourcePath) {
        this.pcmResourcePath = pcmResourcePath;
    }

    public void setLipDatPath(String lipDatPath) {
        this.lipDatPath = lipDatPath;
    }

    /**
     * The speech (voice) model file.
     */
    public void setOfflineSpeaker(String offlineSpeaker) {
        // init fails with OFFLINE_ENGINE_MODEL_FILE_INVALID unless this names a readable file; it
        // checks this path after the text model's.
        this.offlineSpeaker = offlineSpeaker;
    }

    public String getOfflineSpeaker() {
        return offlineSpeaker;
    }

    /**
     * The text model file.
     */
    public void setOfflineModel(String offlineModel) {
        // init fails with OFFLINE_ENGINE_MODEL_FILE_INVALID unless this names a readable file; it
        // is the first path init checks.
        this.offlineModel = offlineModel;
    }

    public String getOfflineModel() {
        return offlineModel;
    }

    public void setLicenseFilePath(String licenseFilePath) {
        // An empty string counts as unset, the same as null, because init tests it with
        // TextUtils.isEmpty.
        this.licenseFilePath = licenseFilePath;
    }

    public String getLicenseFilePath() {
        return licenseFilePath;
    }

    public void setInterceptSsml(String interceptSsml) {
        this.interceptSsml = interceptSsml;
    }

    public void setAppCode(int appCode) {
        this.appCode = appCode;
    }

    public void setAuthSerialNumber(String authSerialNumber) {
        this.authSerialNumber = authSerialNumber;
    }

    public String getAuthSerialNumber() {
        return authSerialNumber;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setConvertDatPath(String convertDatPath) {
        this.convertDatPath = convertDatPath;
    }

    public void setSpec(float spec) {
        this.spec = spec;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        // Read together with proxyHost by fetchLicense; both are needed before a proxy is used.
        this.proxyPort = proxyPort;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setSleepDivisor(float sleepDivisor) {
        this.sleepDivisor = sleepDivisor;
    }

    public void setBilingualMode(String bilingualMode) {
        this.bilingualMode = bilingualMode;
    }

    public void setAudioCtrl(String audioCtrl) {
        this.audioCtrl = audioCtrl;
    }

    public void setTextCtrl(String textCtrl) {
        this.textCtrl = textCtrl;
    }

    public void setLipEnable(int lipEnable) {
        this.lipEnable = lipEnable;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLicenseUrl(String licenseUrl) {
        // The address fetchLicense posts app_id, sn and cuid to; it is read only when no licence
        // file path is set.
        this.licenseUrl = licenseUrl;
    }

    /**
     * The licence URL set, or DEFAULT_LICENSE_URL when none is.
     */
    public String getLicenseUrl() {
        // An empty string counts as unset as well: after setLicenseUrl("") the result is
        // DEFAULT_LICENSE_URL.
        return TextUtils.isEmpty(licenseUrl) ? DEFAULT_LICENSE_URL : licenseUrl;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
