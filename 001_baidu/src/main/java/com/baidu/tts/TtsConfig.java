/*
 * Holds one synthesizer's settings as plain mutable fields, with no checks on the values and no
 * locking. setSpeed, setVolume and setPitch write to both the online and the offline parameter
 * sets, online first. The per-side setters write to only one set. Replacing a set with
 * setOnlineParams or setOfflineParams drops the speed, volume, pitch or timeout already written
 * into the old one, so set the parameter objects before the shared values.
 */
package com.baidu.tts;

/**
 * The settings of one synthesizer instance: the online and offline parameter sets and the
 * instance-wide options. Speed, volume and pitch are written into the parameter sets.
 */
public class TtsConfig {

    private final String module;
    /**
     * Each set starts out non-null, so the shared setters work before any setOnlineParams call;
     * passing null to setOnlineParams makes those setters and toString throw NullPointerException.
     */
    private OnlineParams onlineParams = new OnlineParams();
    private OfflineParams offlineParams = new OfflineParams();
    private MixMode mixMode = MixMode.DEFAULT;
    private long openXml;
    private boolean uploadLogEnabled;
    private String uploadLogUrl;
    private String configUrl;
    private String logCollectionUrl;
    private boolean verifyNetworkValid;
    /**
     * batchSpeak compares the number of tasks already waiting plus the batch size against this
     * value. With the default of 100, 98 waiting and a batch of 3, 101 > 100, so the whole batch
     * is refused.
     */
    private int maxQueueSize = 100;
    private String asrSn;
    private int asrMode;
    private String asrContent;
    private int aigcMinPlayCache;

    public TtsConfig(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }

    public OnlineParams getOnlineParams() {
        return onlineParams;
    }

    public void setOnlineParams(OnlineParams onlineParams) {
        this.onlineParams = onlineParams;
    }

    public OfflineParams getOfflineParams() {
        return offlineParams;
    }

    public void setOfflineParams(OfflineParams offlineParams) {
        this.offlineParams = offlineParams;
    }

    /**
     * A later setOnlineSpeed or setOfflineSpeed overrides just that side, leaving the other at
     * this value.
     */
    public void setSpeed(float speed) {
        onlineParams.setSpeed(speed);
        offlineParams.setSpeed(speed);
    }

    public void setOnlineSpeed(float speed) {
        onlineParams.setSpeed(speed);
    }

    public void setOfflineSpeed(float speed) {
        offlineParams.setSpeed(speed);
    }

    public void setVolume(float volume) {
        onlineParams.setVolume(volume);
        offlineParams.setVolume(volume);
    }

    public void setPitch(float pitch) {
        onlineParams.setPitch(pitch);
        offlineParams.setPitch(pitch);
    }

    public void setOpenXml(long openXml) {
        this.openXml = openXml;
    }

    public void setMixMode(MixMode mixMode) {
        this.mixMode = mixMode;
    }

    public MixMode getMixMode() {
        return mixMode;
    }

    /**
     * Only the online set carries a request timeout; this leaves the offline set untouched.
     */
    public void setOnlineRequestTimeout(int timeout) {
        onlineParams.setRequestTimeout(timeout);
    }

    public void setUploadLogEnabled(boolean uploadLogEnabled) {
        this.uploadLogEnabled = uploadLogEnabled;
    }

    public boolean isUploadLogEnabled() {
        return uploadLogEnabled;
    }

    public void setUploadLogUrl(String uploadLogUrl) {
        this.uploadLogUrl = uploadLogUrl;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public void setLogCollectionUrl(String logCollectionUrl) {
        this.logCollectionUrl = logCollectionUrl;
    }

    public String getLogCollectionUrl() {
        return logCollectionUrl;
    }

    public void setVerifyNetworkValid(boolean verifyNetworkValid) {
        this.verifyNetworkValid = verifyNetworkValid;
    }

    public boolean isVerifyNetworkValid() {
        return verifyNetworkValid;
    }

    public void setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public void setAsrSn(String asrSn) {
        this.asrSn = asrSn;
    }

    public void setAsrMode(int asrMode) {
        this.asrMode = asrMode;
    }

    public void setAsrContent(String asrContent) {
        this.asrContent = asrContent;
    }

    public String getAsrContent() {
        return asrContent;
    }

    public void setAigcMinPlayCache(int aigcMinPlayCache) {
        this.aigcMinPlayCache = aigcMinPlayCache;
    }

    @Override
    public String toString() {
        // The URL is read from the current online set, so it follows any setOnlineParams
        // replacement; the remaining fields are left out of the text.
        return "TtsConfig{module=" + module + ", mixMode=" + mixMode + ", url=" + onlineParams.getUrl()
                + ", maxQueueSize=" + maxQueueSize + "}";
    }
}
