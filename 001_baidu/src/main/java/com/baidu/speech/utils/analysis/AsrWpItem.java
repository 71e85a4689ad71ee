/*
 * Serializable record of one result report, filled through setters and turned into a JSON string
 * by toString for upload. String getters return an empty string in place of null. The three
 * interval getters replace any value at or below zero with -1, so the JSON keeps stable values.
 * clean resets the per-result fields between reports and keeps session settings such as pid, key,
 * appid, url and protocol type. debugInfo exists only after setDebugInfo, and turbonet stats and
 * keepalive intervals reach the output only through it.
 */
package com.baidu.speech.utils.analysis;

import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Utility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AsrWpItem implements Serializable {
    private int index;
    private String sn;
    private int errorCode;
    private int subErrorCode;
    private String errorDes;
    private String startType;
    private int asrMode;
    private String asrSwitch;
    private String realMode;
    private String protocolLinkSwitchType;
    private String protocolErrorDes;
    private boolean isLongSpeech;
    private int mutiply;
    private long finalFinshTimeinterval;
    private int snIndex;
    private String wpWords;
    private String wpSn;
    /**
     * Both default to -1 so an unset value can be recognized in the JSON. clean later sets
     * timeInterval to 0, not -1.
     */
    private long timestamp = -1L;
    private long timeInterval = -1L;
    private String androidOs;
    private int pid;
    private String key;
    private String appid;
    private String url;
    private String protocolType;
    private String netType;
    private long audioframe;
    /**
     * These three intervals default to -1, and their getters also turn 0 or negative values into
     * -1.
     */
    private long startParitalTimeinterval = -1L;
    private long startTtspartialTimeinterval = -1L;
    private long endFinalTimeinterval = -1L;
    private int ttsErrorCode;
    private String ttsErrorDes;
    private int ttsSubErrorCode;
    private JSONObject extension;
    private JSONObject debugInfo;
    /**
     * Grows by one entry per setKeepaliveTimeinterval call until cleanKeepaliveTimeinterval drops
     * it. clean leaves it untouched.
     */
    private JSONArray keepaliveTimeinterval;

    public AsrWpItem() {
    }

    public void setLongSpeech(boolean longSpeech) {
        this.isLongSpeech = longSpeech;

    }

    public boolean isLongSpeech() {
        return isLongSpeech;
    }

    public void setAsrSwitch(String asrSwitch){
        this.asrSwitch = asrSwitch;
    }

    public void setRealMode(String realMode){
        this.realMode = realMode;
    }

    public void setProtocolLinkSwitchType(String protocolLinkSwitchType){
        this.protocolLinkSwitchType = protocolLinkSwitchType;
    }

    public void setProtocolErrorDes(String protocolErrorDes){
        this.protocolErrorDes = protocolErrorDes;
    }

    /**
     * A null string reads as empty, so toString never puts null into the map.
     */
    public String getAsrSwitch(){ return asrSwitch == null? "" : asrSwitch; }

    public String getRealMode(){ return realMode == null? "" : realMode; }

    public String getProtocolLinkSwitchType(){ return protocolLinkSwitchType == null? "" : protocolLinkSwitchType; }

    public String getProtocolErrorDes(){ return protocolErrorDes == null? "" : protocolErrorDes; }

    public int getIndex() {
        return index;
    }

    public String getSn() {
        return sn == null ? "" : sn;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }

    public String getErrorDes() {
        return errorDes == null ? "" : errorDes;
    }

    public String getStartType() {
        return startType == null ? "" : startType;
    }

    public int getAsrMode() {
        return asrMode;
    }

    public String getWpWords() {
        return wpWords == null ? "" : wpWords;
    }

    public String getWpSn() {
        return wpSn == null ? "" : wpSn;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimeInterval() {
        return timeInterval;
    }

    public int getPid() {
        return pid;
    }

    public String getKey() {
        return key == null ? "" : key;
    }

    public String getAppid() {
        return appid == null ? "" : appid;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public String getProtocolType() {
        return protocolType == null ? "" : protocolType;
    }

    public String getNetType() {
        return netType == null ? "" : netType;
    }

    /**
     * The getter rewrites the field as well as returning it: 0 or -5 become -1, while 120 stays
     * 120.
     */
    public long getStartParitalTimeinterval(){
        startParitalTimeinterval = startParitalTimeinterval > 0 ? startParitalTimeinterval : -1;
        return startParitalTimeinterval;
    }

    public long getStartTtspartialTimeinterval(){
        startTtspartialTimeinterval = startTtspartialTimeinterval > 0 ? startTtspartialTimeinterval : -1;
        return startTtspartialTimeinterval;
    }

    public long getEndFinalTimeinterval() {
        endFinalTimeinterval = endFinalTimeinterval > 0 ? endFinalTimeinterval : -1;
        return endFinalTimeinterval;
    }

    public int getTtsErrorCode(){
        return ttsErrorCode;
    }

    public String getTtsErrorDes(){
        return ttsErrorDes == null ? "" : ttsErrorDes;
    }

    public int getTtsSubErrorCode(){
        return ttsSubErrorCode;
    }

    /**
     * Creates an empty object on first access, so addToExtension and toString always get a
     * non-null extension.
     */
    public JSONObject getExtension(){
        if (null == extension) {
            extension = new JSONObject();
        }
        return extension;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getAudioframe() {
        return audioframe;
    }

    public void setTimeInterval(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    public void setAudioFrame(long audiorame){
        this.audioframe = audiorame;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setSubErrorCode(int subErrorCode) {
        this.subErrorCode = subErrorCode;
    }

    public void setErrorDes(String errorDes) {
        this.errorDes = errorDes;
    }

    public void setStartType(String startType) {
        this.startType = startType;
    }

    public void setAsrMode(int asrMode) {
        this.asrMode = asrMode;
    }

    public void setWpWords(String wpWords) {
        this.wpWords = wpWords;
    }

    public void setWpSn(String wpSn) {
        this.wpSn = wpSn;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public void setStartParitalTimeinterval(long startParitalTimeinterval) {
        this.startParitalTimeinterval = startParitalTimeinterval;
    }

    public void setStartTtspartialTimeinterval(long startTtspartialTimeinterval) {
        this.startTtspartialTimeinterval = startTtspartialTimeinterval;
    }

    public void setEndFinalTimeinterval(long endFinalTimeinterval) {
        this.endFinalTimeinterval = endFinalTimeinterval;
    }

    public void setTtsErrorCode(int ttsErrorCode){
        this.ttsErrorCode = ttsErrorCode;
    }

    public void setTtsErrorDes(String ttsErrorDes){
        this.ttsErrorDes = ttsErrorDes;
    }

    public void setTtsSubErrorCode(int ttsSubErrorCode){
        this.ttsSubErrorCode = ttsSubErrorCode;
    }

    public void setExtension(JSONObject extension){
        this.extension = extension;
    }

    /**
     * All three overloads go through getExtension, so the object is created on demand. A
     * JSONException is only printed, and that entry is left out.
     */
    public void addToExtension(String key, int extension) {
        try {
            getExtension().put(key, extension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void addToExtension(String key, JSONArray extension) {
        try {
            getExtension().put(key, extension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void addToExtension(String key, JSONObject extension) {
        try {
            getExtension().put(key, extension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the current keepalive array into debugInfo on every read, so entries appended after
     * one call appear on the next. With a null array, org.json's put removes the key. Returns null
     * if setDebugInfo was never called.
     */
    public JSONObject getDebugInfo() {
        try {
            if (null != debugInfo) {
                debugInfo.put("keepalive_timeinterval", keepaliveTimeinterval);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return debugInfo;
    }

    public void cleanKeepaliveTimeinterval(){
        keepaliveTimeinterval = null;
    }

    /**
     * Creates the object only if it is absent, so repeated calls keep earlier entries. It must
     * come before setTurbonetStats, whose value is dropped otherwise, and keepalive intervals
     * appear in the output only once it exists.
     */
    public void setDebugInfo() {
        if (debugInfo == null) {
            debugInfo = new JSONObject();
        }
    }

    public void setTurbonetStats(String turbonetStats) {
        try {
            if (null != debugInfo) {
                debugInfo.put("turbonet_stats", turbonetStats);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends rather than replaces, creating the array on first use. For example, calls with 30
     * and then 45 give [30,45].
     */
    public void setKeepaliveTimeinterval(long keepaliveinterval) {
        if (keepaliveTimeinterval == null) {
            keepaliveTimeinterval = new JSONArray();
        }
        keepaliveTimeinterval.put(keepaliveinterval);
    }

    public void setMutiply(int mutiply) {
        this.mutiply = mutiply;
    }

    public void setAndroidOs(String androidOs) {
        this.androidOs = androidOs;
    }

    public void setFinalFinshTimeinterval(long finalFinshTimeinterval) {
        this.finalFinshTimeinterval = finalFinshTimeinterval;
    }

    public void setSnIndex(int snIndex) {
        this.snIndex = snIndex;
    }

    public int getMutiply() {
        return mutiply;
    }

    /**
     * Stores and returns Utility.getAndroidOs() on every call, replacing any value given to
     * setAndroidOs.
     */
    public String getAndroidOs() {
        androidOs = Utility.getAndroidOs();
        return androidOs;
    }

    public long getFinalFinshTimeinterval() {
        return finalFinshTimeinterval;
    }

    public int getSnIndex() {
        return snIndex;
    }

    /**
     * Resets the per-result fields: strings to empty, codes to 0, timeInterval and audio frame to
     * 0, the four intervals to -1, and extension to a fresh object. index, startType, asrMode,
     * realMode, the long-speech flag, mutiply, snIndex, timestamp, pid, key, appid, url,
     * protocolType, netType, debugInfo and the keepalive array keep their values.
     */
    public void clean() {
        setSn("");
        setErrorCode(0);
        setSubErrorCode(0);
        setErrorDes("");
        setWpSn("");
        setWpWords("");
        setTimeInterval(0);
        setAudioFrame(0);
        setStartParitalTimeinterval(-1);
        setStartTtspartialTimeinterval(-1);
        setEndFinalTimeinterval(-1);
        setFinalFinshTimeinterval(-1);
        setTtsErrorCode(0);
        setTtsErrorDes("");
        setTtsSubErrorCode(0);
        setAsrSwitch("");
        setProtocolLinkSwitchType("");
        setProtocolErrorDes("");
        setExtension(new JSONObject());
    }

    @Override
    public String toString() {
        // Reads every value through the getters so the null and interval normalizations apply,
        // then wraps the map in a JSONObject.
        HashMap<String, Object> map = new HashMap<>();
        map.put("index", getIndex());
        // An empty sn is replaced by a new random UUID on each call, so two calls on a cleaned
        // item give different sn values.
        map.put("sn", "".equals(getSn()) ? UUID.randomUUID().toString() : getSn());
        map.put("error_code", getErrorCode());
        map.put("sub_error_code", getSubErrorCode());
        map.put("error_des", getErrorDes());
        map.put("start_type", getStartType());
        map.put("asr_mode", getAsrMode());
        map.put("asr_switch", getAsrSwitch());
        map.put("real_mode", getRealMode());
        map.put("protocol_link_switch_type", getProtocolLinkSwitchType());
        map.put("protocol_error_des", getProtocolErrorDes());
        map.put("wp_words", getWpWords());
        map.put("wp_sn", getWpSn());
        map.put("long_speech", isLongSpeech());
        map.put("timestamp", getTimestamp());
        map.put("time_interval", getTimeInterval());
        map.put("mutiply_speech", getMutiply());
        map.put("final_finish_timeinterval", getFinalFinshTimeinterval());
        map.put("sn_index", getSnIndex());
        map.put("os_version", getAndroidOs());
        map.put("pid", getPid());
        map.put("key", getKey());
        map.put("appid", getAppid());
        map.put("url", getUrl());
        map.put("protocol_type", getProtocolType());
        map.put("net_type", getNetType());
        map.put("audio_frame", getAudioframe());
        map.put("start_parital_timeinterval", getStartParitalTimeinterval());
        map.put("start_ttspartial_timeinterval", getStartTtspartialTimeinterval());
        map.put("end_final_timeinterval", getEndFinalTimeinterval());
        map.put("tts_error_code",getTtsErrorCode());
        map.put("tts_error_des",getTtsErrorDes());
        map.put("tts_sub_error_code",getTtsSubErrorCode());
        map.put("extension", getExtension());
        // A missing debugInfo is written as the string "{}", not as a nested object.
        map.put("debug_info", getDebugInfo() == null ? "{}":getDebugInfo());

        String uploringData = "";
        JSONObject uploadMap = new JSONObject(map);
        // If serialization throws, the result is an error message instead of JSON, and the error
        // is logged.
        try {
            uploringData = uploadMap.toString();
        } catch (Throwable t) {
            uploringData = "can not init string cause :" + t;
            LogUtil.e("AsrWpItem", "can not init string cause :" + t);
        }

        return uploringData;


    }

}
