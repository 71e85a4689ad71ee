/*
 * Holds the speech SDK's process-wide settings as static fields that callers set once and other
 * components read through matching getters. Most setters store the value as given, with no range
 * check and no synchronization. Two members do more: setDebugPath turns its argument into a new
 * timestamped directory through DebugPathUtils.genDebugDir, and getDebugPath recreates that
 * directory if it is missing. setStereoSwitch keeps a value only when it is 0 or 1.
 */
package com.baidu.speech.utils;

import android.text.TextUtils;

import com.baidu.speech.IPcmAudioRecord;
import com.baidu.speech.spil.sdk.aec.BaseAecManager;

import java.io.File;

public final class ConfigUtil {

    /**
     * Defaults to 0 and netType to 1; their setters accept any int.
     */
    private static int mappingType = 0;
    private static int netType = 1;
    /**
     * Returned by getAnalyVersion until setAnalyVersion replaces it.
     */
    private static String analyVersion = "1.6.1";
    private static boolean enableIPC = false;

    // Supporting dci.
    private static boolean supportDCI = true;

    // save dci raw data.
    private static boolean saveDCIData = false;

    // enable aec model or not.
    private static boolean enableAEC = BaseAecManager.defaultEnableAec();

    // input the specified aec model like the file path.
    private static String mAecModelFile = null;

    // enable algorithm ota function.
    private static boolean enableAlgOta = true;

    // enable local dump audio function.
    private static boolean enableDebugLogAudio = true;

    // enable upload debug audio.
    private static boolean enableUploadAudio = true;

    /**
     * Default mode; setOtaMode stores any int unchecked.
     */
    private static int otaMode = 7;

    private static int sdkRunMode = 0;

    // controls whether asr reports network consuming.
    private static boolean enableAsrNetworkConsuming = false;

    // directory the debug data is recorded into.
    private static String mDebugPath = null;

    private static boolean ttsHoldWakeup = false;

    // enable offline collection.
    private static boolean enableOfflineCollection = true;

    private static boolean saveFileToSdcard = false;
    private static boolean saveModelBeam = false;
    //应用层传进去的模型地址
    private static String vadOtaModelFile = "";
    private static String wakeupOtaModelFile = "";
    private static String aecOtaModelFile = "";
    //ota模型拷贝地址
    private static String otaUpdatePath = "";

    private static String otaBuildInPath = "";
    private static String otaRootPath = "";

    private static boolean saveOriginAud = false;

    private static boolean saveWmAud = false;

    private static String mFeedReflectMethod = "#com.baidu.speech.demo.ActivityFeed.getMicStream()";
    /**
     * Holds -1 until setStereoSwitch receives 0 or 1. This is the same -1 that
     * FileUtil.getSwitchAudioStereo returns when it reads no value.
     */
    private static int sStereoSwitch = -1;

    /**
     * Null until setPcmAudioRecord is called; getPcmAudioRecord hands back whatever instance was
     * stored.
     */
    private static IPcmAudioRecord iPcmAudioRecord;

    public static String getFeedReflectMethod() {
        return mFeedReflectMethod;
    }

    public static void setFeedReflectMethod(String feedReflectMethod) {
        ConfigUtil.mFeedReflectMethod = feedReflectMethod;
    }

    public static int getOtaMode() {
        return otaMode;
    }

    public static void setOtaMode(int otaMode) {
        ConfigUtil.otaMode = otaMode;
    }

    public static void setSaveFileToSdcard(boolean saveFileToSdcard) {
        ConfigUtil.saveFileToSdcard = saveFileToSdcard;
    }

    public static boolean isSaveFileToSdcard() {
        return saveFileToSdcard;
    }

    public static void setEnableIPC(boolean enableIPC) {
        ConfigUtil.enableIPC = enableIPC;
    }

    public static boolean isEnableIPC() {
        return enableIPC;
    }

    public static void setSupportDCI(boolean supportDCI) {
        ConfigUtil.supportDCI = supportDCI;
    }

    public static boolean isSupportDCI() {
        return supportDCI;
    }

    public static void setSaveDCIData(boolean saveDCIData) {
        ConfigUtil.saveDCIData = saveDCIData;
    }

    public static boolean isSaveDCIData() {
        return saveDCIData;
    }

    public static void setEnableAEC(boolean enableAEC) {
        ConfigUtil.enableAEC = enableAEC;
    }

    public static boolean isEnableAEC() {
        return enableAEC;
    }

    public static void setAecModelFile(String aecModelFile) {
        ConfigUtil.mAecModelFile = aecModelFile;
    }

    public static String getAecModelFile() {
        return mAecModelFile;
    }

    public static void setSdkRunMode(int sdkRunMode) {
        ConfigUtil.sdkRunMode = sdkRunMode;
    }

    public static int getSdkRunMode() {
        return sdkRunMode;
    }

    public static void setEnableAsrNetworkConsuming(boolean enableAsrNetwork) {
        ConfigUtil.enableAsrNetworkConsuming = enableAsrNetwork;
    }

    public static boolean isEnableAsrNetworkConsuming() {
        return enableAsrNetworkConsuming;
    }

    public static boolean isTtsHoldWakeup() {
        return ttsHoldWakeup;
    }

    public static void setTtsHoldWakeup(boolean ttsHoldWakeup) {
        ConfigUtil.ttsHoldWakeup = ttsHoldWakeup;
    }

    public static boolean isSaveModelBeam() {
        return saveModelBeam;
    }

    public static void setSaveModelBeam(boolean saveModelBeam) {
        ConfigUtil.saveModelBeam = saveModelBeam;
    }

    public static void setPcmAudioRecord(IPcmAudioRecord iPcmAudioRecord) {
        ConfigUtil.iPcmAudioRecord = iPcmAudioRecord;
    }

    public static IPcmAudioRecord getPcmAudioRecord() {
        return iPcmAudioRecord;
    }

    public static void setEnableOfflineCollection(boolean enableOfflineCollection) {
        ConfigUtil.enableOfflineCollection = enableOfflineCollection;
    }

    public static boolean isEnableOfflineCollection() {
        return enableOfflineCollection;
    }

    public static boolean isEnableDebugLogAudio() {
        return enableDebugLogAudio;
    }

    public static void setEnableDebugLogAudio(boolean enableDebugLogAudio) {
        ConfigUtil.enableDebugLogAudio = enableDebugLogAudio;
    }

    public static void setEnableUploadAudio(boolean enableUploadAudio) {
        ConfigUtil.enableUploadAudio = enableUploadAudio;
    }

    public static boolean isEnableUploadAudio() {
        return enableUploadAudio;
    }

    public static void setVadOtaModelFile(String path) {
        vadOtaModelFile = path;
    }

    public static String getVadOtaModelFile() {
        return vadOtaModelFile;
    }

    public static void setWakeupOtaModelFile(String path) {
        wakeupOtaModelFile = path;
    }

    public static String getWakeupOtaModelFile() {
        return wakeupOtaModelFile;
    }

    public static String getAecOtaModelFile() {
        return aecOtaModelFile;
    }

    public static void setAecOtaModelFile(String aecOtaModelFile) {
        ConfigUtil.aecOtaModelFile = aecOtaModelFile;
    }

    public static String getOtaUpdatePath() {
        return otaUpdatePath;
    }

    public static void setOtaUpdatePath(String otaUpdatePath) {
        ConfigUtil.otaUpdatePath = otaUpdatePath;
    }

    public static String getOtaBuildInPath() {
        return otaBuildInPath;
    }

    public static void setOtaBuildInPath(String otaBuildInPath) {
        ConfigUtil.otaBuildInPath = otaBuildInPath;
    }

    public static String getOtaRootPath() {
        return otaRootPath;
    }

    public static void setOtaRootPath(String otaRootPath) {
        ConfigUtil.otaRootPath = otaRootPath;
    }

    public static boolean isSaveOriginAud() {
        return saveOriginAud;
    }

    public static void setSaveOriginAud(boolean saveOriginAud) {
        ConfigUtil.saveOriginAud = saveOriginAud;
    }

    /**
     * Returns a path only when the stored value is non-empty and starts with the separator. For
     * example, setDebugPath("/data/dbg") stores "/data/dbg/" followed by an MMdd_HHmmss stamp, and
     * that path is returned. A relative "dbg" becomes "dbg/<stamp>", so "" is returned. If the
     * stored value is "", because genDebugDir got an empty input, "" is returned as well.
     */
    public static String getDebugPath() {
        if (!TextUtils.isEmpty(mDebugPath) && mDebugPath.startsWith(File.separator)) {
            File debugFile = new File(mDebugPath);
            // Recreates the directory, with any missing parents, on each call if it has been
            // deleted since setDebugPath made it.
            if (!debugFile.exists()) {
                debugFile.mkdirs();
            }
            return debugFile.getAbsolutePath();
        }
        return "";
    }

    /**
     * Each call creates a new timestamped directory on disk right away. Two calls in different
     * seconds therefore point at different directories.
     */
    public static void setDebugPath(String debugPath) {
        ConfigUtil.mDebugPath = DebugPathUtils.genDebugDir(debugPath);
    }

    public static boolean isSaveWmAud() {
        return saveWmAud;
    }

    public static void setSaveWmAud(boolean saveWmAud) {
        ConfigUtil.saveWmAud = saveWmAud;
    }

    public static int getMappingType() {
        return mappingType;
    }
    public static int getNetType() {
        return netType;
    }

    public static void setMappingType(int type) {
        mappingType = type;
    }
    public static void setNetType(int type) {
        netType = type;
    }

    public static String getAnalyVersion() {
        return analyVersion;
    }

    public static void setAnalyVersion(String analyVersion) {
        ConfigUtil.analyVersion = analyVersion;
    }

    public static boolean isEnableAlgOta() {
        return enableAlgOta;
    }

    public static void setEnableAlgOta(boolean enableAlgOta) {
        ConfigUtil.enableAlgOta = enableAlgOta;
    }

    public static int getStereoSwitch() {
        return sStereoSwitch;
    }

    public static void setStereoSwitch(int StereoSwitch) {
        // Any other value is ignored silently, and the previous setting stays.
        if (StereoSwitch == 0 || StereoSwitch == 1) {
            sStereoSwitch = StereoSwitch;
        }
    }
}
