/*
 * Exposes the speech engine as static calls that drive four lazily created EventManager instances
 * (recognition, wakeup, contact upload, microphone), each built by EventManagerFactory from a kind
 * string and cached in a static field. The start methods merge stored per-pid parameters from
 * ParamsManager into the caller's JSON, apply log level and global switches to ConfigUtil, fill in
 * defaults, and send one event string such as asr.start. The stop, cancel, pause, config and
 * player calls send further events to the cached manager and silently do nothing while it is null.
 * initSDK loads native libraries and sets up AEC, microphone, OTA, config and upload components,
 * and refuses a second run once it has succeeded. The remaining methods forward to the
 * long-connection service, DCS event posting, HTTP settings, the QUIC engine and the log file.
 */
package com.baidu.speech;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.speech.asr.EventManagerAsr;
import com.baidu.speech.audio.BaseMicInputStream;
import com.baidu.speech.config.GlobalConfig;
import com.baidu.speech.core.BDSHttpRequestMaker;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.dcs.connection.DcsLongConnectionService;
import com.baidu.speech.debug.DebugController;
import com.baidu.speech.net.QuicEngine;
import com.baidu.speech.ota.framework.OtaEngine;
import com.baidu.speech.ota.framework.OtaEventCallback;
import com.baidu.speech.params.ParamsManager;
import com.baidu.speech.postevent.DcsEvent;
import com.baidu.speech.postevent.DcsPostEventManager;
import com.baidu.speech.process.ProcessAudioManager;
import com.baidu.speech.spil.sdk.aec.BaseAecManager;
import com.baidu.speech.upload.AsrUploadManager;
import com.baidu.speech.upload.AudioUploadManager;
import com.baidu.speech.upload.SwitchRequest;
import com.baidu.speech.utils.CommonParam;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.JsonUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.MapUtil;
import com.baidu.speech.utils.Policy;
import com.baidu.speech.utils.PropUtils;
import com.baidu.speech.utils.StreamUtil;
import com.baidu.speech.utils.Util;
import com.baidu.speech.utils.Utility;
import com.baidu.speech.utils.analysis.AnalysisInterceptor;
import com.baidu.speech.utils.audioproc.HPFManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechEventManager {
    private SpeechEventManager() {
    }

    /**
     * Carries the parameter maps and OTA callback that initSDK reads; build it through Builder,
     * since this constructor only copies the builder's fields.
     */
    public static class SDKConfig {
        /**
         * Must contain pid and device_id, or initSDK returns -12; it may also carry log_level and
         * an openSDKLogFile JSON string.
         */
        private final Map<String, String> baseParamMap;     // 基础参数
        /**
         * Not final, because initSDK replaces a null map here with an empty HashMap before handing
         * it to OtaEngine.
         */
        private Map<String, String> otaParamMap;            // ota的基础参数
        private Map<String, String> otaAlgResMap;           // alg res
        /**
         * Passed to ParamsManager, AudioUploadManager, AsrUploadManager and SwitchRequest, and
         * initSDK adds device_id to it.
         */
        private Map<String, String> externalMap;            // 外部参数
        private final OtaEventCallback otaListener;         // ota的回调

        /**
         * 配合Builder使用
         * @param builder
         */
        public SDKConfig(Builder builder) {
            // The map references are shared with the builder, not copied, so the caller's own maps
            // receive the entries that initSDK adds later.
            baseParamMap = builder.asrParamMap;
            otaParamMap = builder.otaParamMap;
            otaAlgResMap = builder.otaAlgResMap;
            externalMap = builder.externalMap;
            otaListener = builder.otaListener;
        }

        @Override
        public String toString() {
            return "SDKConfig{" +
                    ", asrParamMap=" + baseParamMap +
                    ", otaParamMap=" + otaParamMap +
                    ", otaAlgResMap=" + otaAlgResMap +
                    ", externalMap=" + externalMap +
                    ", otaListener=" + otaListener +
                    '}';
        }

        /**
         * Fluent setter chain: every setter returns this, and any map left unset stays null until
         * initSDK fills it in.
         */
        public static class Builder {
            private Map<String, String> asrParamMap;
            private Map<String, String> otaParamMap;
            private Map<String, String> otaAlgResMap;
            private Map<String, String> externalMap;
            private OtaEventCallback otaListener;

            public Builder setAsrParamMap(Map<String, String> asrParamMap) {
                this.asrParamMap = asrParamMap;
                return this;
            }

            public Builder setOtaParamMap(Map<String, String> otaParamMap) {
                this.otaParamMap = otaParamMap;
                return this;
            }


            public Builder setOtaAlgResMap(Map<String, String> otaAlgResMap) {
                this.otaAlgResMap = otaAlgResMap;
                return this;
            }

            /**
             * Writes the same externalMap field as setExternalMap, so whichever of the two is
             * called last decides the value.
             */
            public Builder setOtaExternalMap(Map<String, String> externalMap) {
                this.externalMap = externalMap;
                return this;
            }

            public Builder setExternalMap(Map<String, String> externalMap) {
                this.externalMap = externalMap;
                return this;
            }

            public Builder setOtaListener(OtaEventCallback otaListener) {
                this.otaListener = otaListener;
                return this;
            }

            public SDKConfig build() {
                return new SDKConfig(this);
            }
        }
    }
    private static final String TAG = SpeechEventManager.class.getSimpleName();
    /**
     * Holds the application context rather than the caller's context, so an Activity passed to
     * startAsr, startWakeUp or initSDK is not kept alive through this static field.
     */
    public static Context sAppContext;

    /**
     * Builds the full asr.start parameter set and sends it. The steps run in order: validate,
     * merge stored pid params, apply log level and global switches, create or reuse the ASR
     * manager and register the listener, configure the audio filters, fill defaults and wakeup
     * backtrack data, then send kws.load (for a local decoder) followed by asr.start.
     */
    public static void startAsr(Context context, JSONObject jsonobj, IEventListener listener) {

        // An object with no keys counts as missing, unlike the other start methods. The caller
        // gets a Toast when a context exists; otherwise the message is only logged.
        if (jsonobj == null || jsonobj.length() == 0 || context == null) {
            if (context != null) {
                Toast.makeText(context,
                        "\u8bed\u97f3\u8bc6\u522b\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a\uff0c\u542f\u52a8\u8bc6\u522b\u5931\u8d25\uff01",
                        Toast.LENGTH_LONG).show();
            } else {
                Log.e(TAG,
                        "\u8bed\u97f3\u8bc6\u522b\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a\uff0c\u542f\u52a8\u8bc6\u522b\u5931\u8d25\uff01");
            }

            return;
        }
        sAppContext = context.getApplicationContext();

        Log.d(TAG, "startAsr SDK VERSION_NAME: " + getSdkVersion() + ", SDK VERSION_NAME_QA: : " + getSdkVersionQA()
                + ", input params: " +  jsonobj.toString());

        // When no pid is given, 0 is used to look up the stored recognition parameters for this
        // start.
        int pid = jsonobj.optInt("pid", 0);
        Map<String, Object> configParams = ParamsManager.getInstance().getValidAsrParams(pid);

        // The merged object replaces jsonobj, so every has() check for defaults below sees both
        // the caller's keys and the stored config keys.
        jsonobj = JsonUtil.mergeJsonObj(jsonobj, configParams);
        Log.d(TAG, "merged param: " + jsonobj.toString());

        // Runs first so that every later log line in this call already follows the requested
        // level.
        setLogLevel(jsonobj);

        setGlobalConfig(jsonobj);

        // Created once and reused by later starts. The listener is registered again on every call,
        // so repeated starts with the same listener go through registerListener each time.
        if (SpeechEventManager.mAsrManager == null) {
            SpeechEventManager.mAsrManager = EventManagerFactory.create(context, "asr");
        }

        SpeechEventManager.mAsrManager.registerListener(listener);

        // The flag is written every time, so a start without the key turns the filter off; init
        // runs only when the filter is enabled.
        boolean enableHpf = jsonobj.optBoolean("mic.enable-hpf", false);
        HPFManager.getInstance().setEnableHpf(enableHpf);
        if (enableHpf) {
            HPFManager.getInstance().init();    //init filter
        }

        // Mirrors the high-pass filter handling: the AGC flag is always reset from this start's
        // parameters and init runs only when it is true.
        boolean enableAGC = jsonobj.optBoolean("mic.enable-agc", false);
        ProcessAudioManager.getInstance().setEnableAgc(enableAGC);
        LogUtil.e(TAG, "agcEnable " + enableAGC);
        if (enableAGC) {
            ProcessAudioManager.getInstance().init();
        }

        // A missing or empty dcs_data leaves the previously stored totalData untouched. A
        // non-empty value first clears it, so a null result from getAllData leaves null rather
        // than the data from an earlier request.
        String dcsData = jsonobj.optString("dcs_data", "");
        if (!TextUtils.isEmpty(dcsData)) {
            BDSHttpRequestMaker.totalData = null;
            byte[] dcsByte = BDSHttpRequestMaker.getAllData(dcsData);
            if (dcsByte != null) {
                BDSHttpRequestMaker.totalData = dcsByte;
            }
        }

        // 设置反序列化的方式java method 还是dcs path
        ConfigUtil.setFeedReflectMethod(jsonobj.optString("feed_reflect_method"));
        LogUtil.d(TAG, "SpeechConstant.FEED_REFLECT_METHOD:" + ConfigUtil.getFeedReflectMethod());

        // -1 is only the starting value; the wakeup branch or the mic-limit branch below replaces
        // it before it is written into the parameters.
        long startPkgIndex = -1;

        // Any JSONException here skips every remaining default, but asr.start is still sent with
        // whatever had been put so far.
        try {
            // A caller-supplied start time is kept; otherwise the current wall-clock time is
            // stored as a string.
            if (!jsonobj.has("asr_start_time")) {
                jsonobj.put("asr_start_time", String.valueOf(System.currentTimeMillis()));
            }

            // enable-early-return is defaulted only together with vad, so a caller who sets vad
            // but not enable-early-return gets no early-return key.
            if (!jsonobj.has("vad")) {
                jsonobj.put("vad", 2);
                if (!jsonobj.has("enable-early-return")) {
                    jsonobj.put("enable-early-return", true);
                }
            }

            if (!jsonobj.has("nlu")) {
                jsonobj.put("nlu", "enable");
            }

            if (!jsonobj.has("auth")) {
                jsonobj.put("auth", false);
            }

            // Overwritten on every start; startWakeUp uses "2" and startMic "3" for the same key.
            jsonobj.put("infile", "1");

            if (!jsonobj.has("dumi_client_id")) {
                jsonobj.put("dumi_client_id", "dumiclientid");
            }

            // decoder-server-dep.pam
            Map<String, Object> pamMap = new HashMap<>();
            // Rebuilt on every start from the current microphone channel count, so any caller
            // value for this key is replaced.
            int availableMic = BaseMicInputStream.getChannelNum();
            pamMap.put("available_mic", availableMic);
            pamMap.put("is_model_aec", 1);
            jsonobj.put("decoder-server-dep.pam", new JSONObject(pamMap));
            if (!jsonobj.has("enable_combined.tts")) {
                jsonobj.put("enable_combined.tts", true);
            }
            // The TTS config is stored as a JSON string, not as a nested object.
            if (!jsonobj.has("enable_config.tts")) {
                JSONObject outJson = new JSONObject();
                try {
                    outJson.put("ctp", 10);
                    outJson.put("lan", "zh");
                    outJson.put("aue", 4);
                    outJson.put("rate", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.printVoiceLog(TAG, e);
                }
                jsonobj.put("enable_config.tts", outJson.toString());
            }
            // Requesting an output file also turns on accept-audio-data.
            if (jsonobj.has("outfile")) {
                jsonobj.put( "accept-audio-data", true);
            }

            // Converts milliseconds into 10 ms units: 600 becomes 60. Zero, a negative value or a
            // non-numeric value (which optInt reads as 0) removes the key instead.
            if (jsonobj.has("vad.head-sil-duration")) {
                int defInMill = jsonobj.optInt("vad.head-sil-duration", 0);
                if (defInMill > 0) {
                    defInMill = defInMill / 10;
                    jsonobj.put("vad.head-sil-duration",
                            defInMill);
                } else {
                    jsonobj.remove("vad.head-sil-duration"); // 不传，默认不传给decoder.so
                }

            }
            // Reset on every start. A non-zero value makes the call send asr.kws.load before
            // asr.start.
            sDecoder = 0;  // default not config so
            // A grammar implies decoder 1 and the bundled model path in the app's native library
            // dir, unless the caller already gave these keys.
            if (jsonobj.has("grammar")) {
                sDecoder = 1;  // config so as default
                if (!jsonobj.has("asr-base-file-path")) {
                    jsonobj.put("asr-base-file-path",
                            context.getApplicationInfo().nativeLibraryDir + "/libbd_model_easr_dat.so");
                }

                if (!jsonobj.has("decoder")) {
                    jsonobj.put("decoder",
                            sDecoder);
                }
            }
            // An explicit decoder value wins over the grammar default. With grammar present and
            // decoder 0, sDecoder is first set to 1 and then back to 0 here, so no kws load is
            // sent.
            if (jsonobj.has("decoder")) {
                sDecoder = jsonobj.optInt("decoder");
                LogUtil.i(TAG, "ParamsManager update decoder:" + sDecoder);
                if (!jsonobj.has("asr-base-file-path")) {
                    jsonobj.put("asr-base-file-path",
                            context.getApplicationInfo().nativeLibraryDir + "/libbd_model_easr_dat.so");
                }
            }

            // A non-empty fixed app key overrides any key passed in or merged from config.
            if (!TextUtils.isEmpty(GlobalConfig.FIXED_APP_KEY)) {
                jsonobj.put("key", GlobalConfig.FIXED_APP_KEY);
            }

            jsonobj.put("decoder-server.uid", getSpeechDeviceId(context));
            // Index of the audio package at which wakeup happened; -1 when absent, which selects
            // the non-wakeup branch.
            long wakeupTime = jsonobj.optLong("wakeupTime", -1);  // package
            Log.i(TAG, "wakeupTime=" + wakeupTime);
            // Backtrack length in milliseconds, defaulting to SpeechConstant.WAKEUPBACKTIME when
            // the key is absent.
            long defWakeupBacktrackTime = jsonobj.optInt("wakeupbacktime_interval", SpeechConstant.WAKEUPBACKTIME);

            LogUtil.i(TAG, "ParamsManager update wakeupbacktime_interval:" + defWakeupBacktrackTime);

            // Worked example with interval 2000 and wakeupTime 100: backtrackNum = 2000*32/1024 =
            // 62, so startPkgIndex = 100-62 = 38 and backtrack_time = 62*32/10 = 198.
            // backtrack_time_to_decoder is 198, or 182 when wakeup_have_answer_tts is false.
            if (wakeupTime > 0) {
                // 计算回溯的frame包大小
                long backtrackNum = defWakeupBacktrackTime * 32 / 1024;
                // Capping at wakeupTime keeps startPkgIndex at zero or above: with wakeupTime 40
                // and backtrackNum 62, the backtrack is 40 packages and the start index is 0.
                long realBacktrackNum = Math.min(wakeupTime, backtrackNum);
                startPkgIndex = wakeupTime - realBacktrackNum;               // 回溯realBacktrackNum

                // Defaults to true; when false, the decoder receives 16 ms less than the
                // backtracked length.
                boolean isWakeupTtsAnswer = jsonobj.optBoolean("wakeup_have_answer_tts", true);
                long realBacktrackLenInMillsec = realBacktrackNum * 32 / 10;
                long frameLenToDecoder = isWakeupTtsAnswer ? realBacktrackLenInMillsec :
                        (realBacktrackLenInMillsec - 16);


                Log.i(TAG, "realBacktrackPackageNum=" + realBacktrackNum + ", frameLenToDecoder: " + frameLenToDecoder);

                // Recognition after wakeup is flagged with the default wakeup word, wakeup_status
                // 1 and is_oneshot 2. The non-wakeup branch uses is_oneshot -1.
                jsonobj.put("wakeup_words", WP_WD); // 这里默认是"小度小度"
                jsonobj.put("wakeup_status",
                        1); // 即唤醒后识别
                jsonobj.put("backtrack_time", realBacktrackLenInMillsec);
                jsonobj.put("backtrack_time_to_decoder", frameLenToDecoder);
                jsonobj.put("is_oneshot" ,2);
            } else {
                jsonobj.put("is_oneshot" ,-1);
                // Without a wakeup point, recognition starts at the package holding the microphone
                // buffer's current limit, so buffered audio before this call is not replayed.
                startPkgIndex = BaseMicInputStream.getLimit()/ BaseMicInputStream.S_LENGTH;
            }

            jsonobj.put("startPkgIndex", startPkgIndex);

            // Written back even when present, so optInt normalizes the values to ints: a string
            // "50" becomes 50, and a non-numeric value falls back to the default.
            int vadMinSpeechDuration = jsonobj.optInt("vad.min-speech-duration", 40);
            int vadMaxWaitDuration = jsonobj.optInt("vad.max-wait-duration", 70);
            int vadEndBackFrame = jsonobj.optInt("vad.end-back-frame", 69);
            jsonobj.put("vad.min-speech-duration", vadMinSpeechDuration);
            jsonobj.put("vad.max-wait-duration", vadMaxWaitDuration);
            jsonobj.put("vad.end-back-frame", vadEndBackFrame);

            // Milliseconds into 10 ms frames: 800 gives max-wait 81 and end-back 80. A value of 0
            // or less is ignored, and a non-numeric value makes getInt throw, which skips the rest
            // of this block.
            if (jsonobj.has("vad.endpoint-timeout")) {
                int endpointTimeout = jsonobj.getInt("vad.endpoint-timeout");
                if (endpointTimeout > 0) { // 要求阈值大于0才生效
                    jsonobj.put("vad.max-wait-duration", endpointTimeout / 10 + 1);
                    jsonobj.put("vad.end-back-frame",  endpointTimeout / 10);
                }
            }


            // Head silence becomes 600 only when the url contains dcs and no head-sil key is left,
            // which includes the case where a value of zero or less was removed above. It is put
            // after the conversion step, so it is sent as 600.
            if (jsonobj.has("decoder-server.url")) {
                String dcsUrl = jsonobj.getString("decoder-server.url");
                if (!TextUtils.isEmpty(dcsUrl) && dcsUrl.contains("dcs") && !jsonobj.has("vad.head-sil-duration")) {
                    jsonobj.put("vad.head-sil-duration", 600);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }
        // Runs on every start, whether or not the ASR manager exists.
        AudioUploadManager.getInstance().requestSwitch();
        if (SpeechEventManager.mAsrManager != null) {
            LogUtil.i(TAG, "send asr.start param: " + jsonobj.toString());

            // The keyword model load uses the same fully built parameters and must be sent before
            // asr.start.
            if (sDecoder != 0) {
                loadKws(jsonobj);
            }
            SpeechEventManager.mAsrManager.send("asr.start", jsonobj.toString(), null, 0, 0);
        }

    }

    /**
     * Each enable_* key works as a tri-state: "1" turns the ConfigUtil switch on, "0" turns it
     * off, and any other value or a missing key leaves the earlier setting. These switches are
     * process-wide and persist across later starts.
     */
    private static void setGlobalConfig(JSONObject jsonobj) {
        if (jsonobj.has("enable_aec")) {
            String enableAec =  jsonobj.optString("enable_aec", "");
            if (!enableAec.isEmpty()) {
                LogUtil.i(TAG, "ParamsManager update enable_aec:" + enableAec);
                if (enableAec.equals("1")) {
                    ConfigUtil.setEnableAEC(true);
                } else if (enableAec.equals("0")) {
                    ConfigUtil.setEnableAEC(false);
                }
            }
        }

        if (jsonobj.has("enable_upload_audio_check")) {
            String enableUploadAudio =  jsonobj.optString("enable_upload_audio_check", "");
            if (!enableUploadAudio.isEmpty()) {
                LogUtil.i(TAG, "ParamsManager update enable_upload_audio_check:" + enableUploadAudio);
                if (enableUploadAudio.equals("1")) {
                    ConfigUtil.setEnableUploadAudio(true);
                } else if (enableUploadAudio.equals("0")) {
                    ConfigUtil.setEnableUploadAudio(false);
                }
            }
        }

        if (jsonobj.has("enable_ota_check")) {
            String enableOta =  jsonobj.optString("enable_ota_check", "");
            if (!enableOta.isEmpty()) {
                LogUtil.i(TAG, "ParamsManager update enable_ota_check:" + enableOta);
                if (enableOta.equals("1")) {
                    ConfigUtil.setEnableAlgOta(true);
                } else if (enableOta.equals("0")) {
                    ConfigUtil.setEnableAlgOta(false);
                }
            }
        }

        if (jsonobj.has("enable_statistic_data_check")) {
            String enableStatisticData =  jsonobj.optString("enable_statistic_data_check", "");
            if (!enableStatisticData.isEmpty()) {
                LogUtil.i(TAG, "ParamsManager update enable_statistic_data_check:" + enableStatisticData);
                if (enableStatisticData.equals("1")) {
                    ConfigUtil.setEnableOfflineCollection(true);
                } else if (enableStatisticData.equals("0")) {
                    ConfigUtil.setEnableOfflineCollection(false);
                }
            }
        }

        if (jsonobj.has("enable_debug_log_check")) {
            String enableDebugLog =  jsonobj.optString("enable_debug_log_check", "");
            if (!enableDebugLog.isEmpty()) {
                LogUtil.i(TAG, "ParamsManager update enable_debug_log_check:" + enableDebugLog);
                if (enableDebugLog.equals("1")) {
                    ConfigUtil.setEnableDebugLogAudio(true);
                } else if (enableDebugLog.equals("0")) {
                    // Turning the debug log off also stops the automatic switch requests and
                    // closes the debug audio link right away, not just at the next init.
                    ConfigUtil.setEnableDebugLogAudio(false);
                    SwitchRequest.getInstance().disableAutoRequest();
                    DebugController.getInstance().onAudioLinkClose();
                }
            }
        }

        if (jsonobj.has("enable_save_audio")) {
            String enableSaveAudio =  jsonobj.optString("enable_save_audio", "");
            if (!enableSaveAudio.isEmpty()) {
                LogUtil.i(TAG, "ParamsManager update enable_save_audio:" + enableSaveAudio);
                // A value of at least two characters becomes the debug save path; a single
                // character clears it.
                if (!TextUtils.isEmpty(enableSaveAudio) && enableSaveAudio.length() >= 2) {
                    ConfigUtil.setDebugPath(enableSaveAudio);
                } else {
                    ConfigUtil.setDebugPath("");
                }
            }
        }

        // Both values are written on every call, so a start without these keys resets them to -1
        // instead of keeping earlier values.
        BaseAecManager.sLogLevel = jsonobj.optInt("log_level_aec", -1);
        ConfigUtil.setStereoSwitch(jsonobj.optInt("enable_audio_stereo", -1));
    }

    /**
     * Only acts when log_level_wakeup is present; the level is sent to the wakeup manager as its
     * own event.
     */
    private static void setWakeupLevel(JSONObject jsonobj) {
        if (jsonobj.has("log_level_wakeup")) {
            int wakeupLevel =  jsonobj.optInt("log_level_wakeup", 0);
            LogUtil.i(TAG, "ParamsManager update log_level_wakeup:" + wakeupLevel);
            setWakeupLogLevel(wakeupLevel);
        }
    }

    /**
     * Decoder mode chosen by the last startAsr; see the grammar and decoder handling there.
     */
    private static int sDecoder = 0;
    /**
     * 10 works as the "not set" value. It is then resolved from the BDSPEECH system log property,
     * or from the presence of a fixed debug log directory, and only then written back into
     * jsonobj.
     */
    private static int setLogLevel(JSONObject jsonobj) { // log level
        int logLevel =  jsonobj.optInt("log_level", 10);
        LogUtil.i(TAG, "ParamsManager update loglevel:" + logLevel);
        // For example, if BDSPEECH is loggable at VERBOSE the level becomes Log.VERBOSE (2). If no
        // rule matches it stays 10 and is still written back.
        if (logLevel == 10) {
            if (Log.isLoggable("BDSPEECH", Log.VERBOSE)) {
                logLevel = Log.VERBOSE;
            } else if (Log.isLoggable("BDSPEECH", Log.DEBUG)
                    || Utility.checkDirExists("/sdcard/baidu/audio-rd/bd_log")) {
                logLevel = Log.DEBUG;
            }
            try {
                jsonobj.put("log_level", logLevel);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.printVoiceLog(TAG, e);
            }
        }
        // The same level goes to both LogUtil and the OTA engine, so the two log streams stay in
        // step.
        LogUtil.setLogLevel(logLevel);
        OtaEngine.getInstance().setLogLevel(logLevel);

        LogUtil.d(TAG, "current LogLevel is:" + LogUtil.getLogLevel());
        debugFunction(logLevel);
        return logLevel;
    }

    /**
     * Android levels increase with severity, so logLevel <= Log.DEBUG means verbose or debug. Only
     * then, and only when the property asks to save single recognition audio, is the fill_engine
     * directory created under the property path or /sdcard/audio_rd.
     */
    private static void debugFunction(int logLevel) {
        if (logLevel <= Log.DEBUG) {
            String saveAudioSingleAsrPath = PropUtils.getSaveSingleAsrAudioPath();
            LogUtil.d(TAG, "debugFunction logLevel: " + logLevel + ", needSaveSingleAsrAudio: " +
                     PropUtils.needSaveSingleAsrAudio() + ", getSaveSingleAsrAudioPath: " + saveAudioSingleAsrPath);
            if (PropUtils.needSaveSingleAsrAudio()) {    // 引擎保存单个文件的逻辑
                if (TextUtils.isEmpty(saveAudioSingleAsrPath)) {
                    saveAudioSingleAsrPath = "/sdcard/audio_rd";
                }
                Util.createDir(saveAudioSingleAsrPath + File.separator + "fill_engine");
            }
        }
    }

    /**
     * Sends the full recognition parameters as asr.kws.load; it does nothing before the ASR
     * manager exists.
     */
    public static void loadKws(JSONObject jsonobj) {
        LogUtil.i(TAG, "loadKws: " + SpeechEventManager.mAsrManager);
        if (SpeechEventManager.mAsrManager != null) {
            LogUtil.i(TAG, "send asr.loadKws param: " + jsonobj.toString());
            SpeechEventManager.mAsrManager.send("asr.kws.load", jsonobj.toString(), null, 0, 0);
        }
    }

    public static void unloadKws() {
        LogUtil.i(TAG, "unloadKws: " + SpeechEventManager.mAsrManager);
        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.kws.unload", null, null, 0, 0);
        }
    }

    /**
     * Cancels with no parameters; the overload taking a JSONObject forwards the caller's
     * parameters instead.
     */
    public static void exitASR() {
        LogUtil.i(TAG, "exitASR");
        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.cancel", null, null, 0, 0);
        }
    }

    /**
     * Stamps the stop time so that it can be paired with asr_start_time; stopASR(JSONObject) sends
     * the caller's object without adding this stamp.
     */
    public static void stopASR() {
        LogUtil.i(TAG, "stopASR");
        long stopAsrTime = System.currentTimeMillis();
        LogUtil.v(CommonParam.TAG_TIME_TYPE_ASR, "time=" + stopAsrTime + ", stop");

        Map<String, Object> params = new HashMap<>();
        params.put("asr_stop_time", String.valueOf(stopAsrTime));

        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.stop", new JSONObject(params).toString(), null, 0, 0);
        }
    }

    /**
     * A null argument is replaced by an empty object, so the manager receives "{}" rather than
     * null.
     */
    public static void pauseASR(JSONObject jsonobj) {
        LogUtil.i(TAG, "pauseASR");
        if (SpeechEventManager.mAsrManager != null) {
            if (jsonobj == null) { jsonobj = new JSONObject(); }
            SpeechEventManager.mAsrManager.send("asr.pause", jsonobj.toString(), null, 0, 0);
        }
    }

    /**
     * The resume point is recomputed from the microphone buffer's current limit, exactly as a
     * non-wakeup start does, so audio captured while paused is skipped.
     */
    public static void resumeASR(JSONObject jsonobj) {
        Log.i(TAG, "resumeASR " + SpeechEventManager.mAsrManager);
        if (SpeechEventManager.mAsrManager != null) {
            if (jsonobj == null) { jsonobj = new JSONObject(); }
            long startPkgIndex = BaseMicInputStream.getLimit() / BaseMicInputStream.S_LENGTH;
            JsonUtil. safePut(jsonobj, "startPkgIndex", startPkgIndex);
            SpeechEventManager.mAsrManager.send("asr.resume", jsonobj.toString(), null, 0, 0);
        }
    }

    /**
     * mute and unmute follow the pause pattern: null becomes an empty object, and nothing is sent
     * before the ASR manager exists.
     */
    public static void muteASR(JSONObject jsonobj) {
        LogUtil.i(TAG, "muteASR");
        if (SpeechEventManager.mAsrManager != null) {
            if (jsonobj == null) { jsonobj = new JSONObject(); }
            SpeechEventManager.mAsrManager.send("asr.mute", jsonobj.toString(), null, 0, 0);
        }
    }

    public static void unmuteASR(JSONObject jsonobj) {
        Log.i(TAG, "unmuteASR " + SpeechEventManager.mAsrManager);
        if (SpeechEventManager.mAsrManager != null) {
            if (jsonobj == null) { jsonobj = new JSONObject(); }
            SpeechEventManager.mAsrManager.send("asr.unmute", jsonobj.toString(), null, 0, 0);
        }
    }

    /**
     * JSONObject.toString returns "{}" for an empty object, so in practice only a null object or
     * null context is rejected here. Config sent before any start or register call is dropped,
     * because the manager is still null.
     */
    public static void asrConfig(Context context, JSONObject jsonobj){
        if (jsonobj == null || TextUtils.isEmpty(jsonobj.toString()) || context == null) {
            if (context != null) {
                Toast.makeText(context, "\u8bed\u97f3\u8bc6\u522b\u914d\u7f6e\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a!",
                        Toast.LENGTH_LONG).show();
            }else {
                LogUtil.e(TAG, "\u8bed\u97f3\u8bc6\u522b\u914d\u7f6e\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a!");
            }
            return;
        }
        LogUtil.i(TAG, "asrConfig params : " + jsonobj);

        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.config", jsonobj.toString(), null, 0, 0);
        }
    }

    /**
     * Same as the overload above, but without a context the rejection is only logged.
     */
    public static void asrConfig(JSONObject jsonobj){
        if (jsonobj == null || TextUtils.isEmpty(jsonobj.toString())) {
            LogUtil.e(TAG, "\u8bed\u97f3\u8bc6\u522b\u914d\u7f6e\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a!");
            return;
        }
        LogUtil.i(TAG, "asrConfig params : " + jsonobj);

        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.config", jsonobj.toString(), null, 0, 0);
        }
    }

    /**
     * Player events go through the recognition manager, so they need a prior startAsr or
     * registerASRListener.
     */
    public static void initPlayer(JSONObject jsonobj) {
        if (jsonobj == null || TextUtils.isEmpty(jsonobj.toString())) {
            LogUtil.e(TAG, "\u8bed\u97f3\u64ad\u653e\u5668\u914d\u7f6e\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a!");
            return;
        }
        LogUtil.i(TAG, "initPlayer");
        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.player.start", jsonobj.toString(), null, 0, 0);
        }
    }

    /**
     * The audio bytes travel as the data argument of send, alongside the JSON description.
     */
    public static void writeAudioInfo(byte[] bytes, JSONObject jsonobj) {
        if (jsonobj == null || TextUtils.isEmpty(jsonobj.toString())) {
            LogUtil.e(TAG, "\u8bed\u97f3\u64ad\u653e\u5668\u914d\u7f6e\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a!");
            return;
        }
        LogUtil.i(TAG, "writeAudioInfo " + jsonobj.toString());
        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.player.data", jsonobj.toString(), bytes, 0, 0);
        }
    }

    public static void stopPlayer(JSONObject jsonobj) {
        if (jsonobj == null || TextUtils.isEmpty(jsonobj.toString())) {
            LogUtil.e(TAG, "\u8bed\u97f3\u64ad\u653e\u5668\u914d\u7f6e\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a!");
            return;
        }
        LogUtil.i(TAG, "stopPlayer");
        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.player.stop", jsonobj.toString(), null, 0, 0);
        }
    }

    public static void pausePlayer(JSONObject jsonobj) {
        if (jsonobj == null || TextUtils.isEmpty(jsonobj.toString())) {
            LogUtil.e(TAG, "\u8bed\u97f3\u64ad\u653e\u5668\u914d\u7f6e\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a!");
            return;
        }
        LogUtil.i(TAG, "pausePlayer");
        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.player.pause", jsonobj.toString(), null, 0, 0);
        }
    }

    public static void resumePlayer(JSONObject jsonobj) {
        if (jsonobj == null || TextUtils.isEmpty(jsonobj.toString())) {
            LogUtil.e(TAG, "\u8bed\u97f3\u64ad\u653e\u5668\u914d\u7f6e\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a!");
            return;
        }
        LogUtil.i(TAG, "resumePlayer");
        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.player.resume", jsonobj.toString(), null, 0, 0);
        }
    }


    public static void setOfflineSoPath(String path) {
        BDSSDKLoader.setSoCustomPath(path);
    }

    /**
     * Shared by recognition, keyword load, config, player and upload-config events; created by
     * startAsr or registerASRListener and cleared by release.
     */
    private static EventManager mAsrManager;

    private static EventManager mWpManager;

    private static EventManager mSlotManager;

    /**
     * Default wakeup word, used as startWakeUp's only word when words is absent and sent as
     * wakeup_words by startAsr after a wakeup.
     */
    private static final String WP_WD = "\u5c0f\u5ea6\u5c0f\u5ea6";

    /**
     * Follows the startAsr pattern with wakeup stored params and defaults, but without the audio
     * filter setup or backtrack calculation. The wakeup log level is sent only after wp.start,
     * once the manager is sure to exist.
     */
    public static void startWakeUp(Context context, JSONObject jsonobj, IEventListener listener) {

        if (jsonobj == null || TextUtils.isEmpty(jsonobj.toString()) || context == null) {
            if (context != null) {
                Toast.makeText(context,
                        "\u8bed\u97f3\u5524\u9192\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a\uff0c\u542f\u52a8\u5524\u9192\u5931\u8d25\uff01",
                        Toast.LENGTH_LONG).show();
            } else {
                Log.e(TAG,
                        "\u8bed\u97f3\u5524\u9192\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a\uff0c\u542f\u52a8\u5524\u9192\u5931\u8d25\uff01");
            }

            return;
        }
        sAppContext = context.getApplicationContext();

        Log.d(TAG, "startWakeup SDK VERSION_NAME: " + getSdkVersion() + ", SDK VERSION_NAME_QA: : " + getSdkVersionQA()
                + ", input param : " + jsonobj.toString());

        int pid = jsonobj.optInt("pid", 0);
        Map<String, Object> configParams = ParamsManager.getInstance().getValidWakeupParams(pid);
        jsonobj = JsonUtil.mergeJsonObj(jsonobj, configParams);

        setLogLevel(jsonobj);

        setGlobalConfig(jsonobj);

        // Captured before the manager is created; unlike asr_start_time it overwrites any caller
        // value.
        long startWpTime = System.currentTimeMillis();

        if (SpeechEventManager.mWpManager == null) {
            SpeechEventManager.mWpManager = EventManagerFactory.create(context, "wp");
        }
        SpeechEventManager.mWpManager.registerListener(listener);

        // 设置反序列化的方式java method 还是dcs path
        ConfigUtil.setFeedReflectMethod(jsonobj.optString("feed_reflect_method"));
        LogUtil.d(TAG, "SpeechConstant.FEED_REFLECT_METHOD:" + ConfigUtil.getFeedReflectMethod());

        long startPkgIndex = -1;
        try {
            jsonobj.put("wakeup_start_time", String.valueOf(startWpTime));
            // Defaults: sample rate 16000, oneshot frames 8 to 23, socket type 0, and the single
            // default word; caller values are kept where given.
            if (!jsonobj.has("sample")) {
                jsonobj.put("sample", 16000);
            }

            jsonobj.put("infile", "2");
            if (!jsonobj.has("oneshot_begin_frame")) {
                jsonobj.put("oneshot_begin_frame", 8);
            }

            if (!jsonobj.has("words")) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(WP_WD);
                jsonobj.put("words", jsonArray);
            }

            if (!jsonobj.has("oneshot_end_frame")) {
                jsonobj.put("oneshot_end_frame", 23);
            }
            if (!jsonobj.has("sockettype")) {
                jsonobj.put("sockettype", 0);
            }
            if (jsonobj.has("outfile")) {
                jsonobj.put( "accept-audio-data", true);
            }
            // Wakeup starts at the package holding the microphone buffer's current limit, the same
            // rule startAsr uses without a wakeup point.
            startPkgIndex = BaseMicInputStream.getLimit()/ BaseMicInputStream.S_LENGTH;

            jsonobj.put("startPkgIndex", startPkgIndex);

        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }
        if (SpeechEventManager.mWpManager != null) {
            LogUtil.i(TAG, "devtest send wp.start param : " + jsonobj.toString());
            SpeechEventManager.mWpManager.send("wp.start", jsonobj.toString(), null, 0, 0);
            setWakeupLevel(jsonobj);
        }


    }

    /**
     * 设置唤醒器音量
     *
     * @param volume 0, 1, 2, 3
     */
    public static void setWakeupVolume(int volume) {
        LogUtil.i(TAG, "seWakeuptVolume : " + volume);
        final int MIN_VOLUME = 0;
        final int MAX_VOLUME = 3;
        // Clamps to 0..3: -2 becomes 0 and 7 becomes 3. Nothing is sent while the wakeup manager
        // is null.
        if (volume < MIN_VOLUME) {
            volume = MIN_VOLUME;
        } else if (volume > MAX_VOLUME) {
            volume = MAX_VOLUME;
        }

        if (SpeechEventManager.mWpManager != null) {
            HashMap<String, Integer> params = new HashMap<>();
            params.put("kwd.volume", volume);
            SpeechEventManager.mWpManager.send("wak.kwd_volume", new JSONObject(params).toString(), null, 0, 0);
        }
    }

    public static void setWakeupLogLevel(int logLevel) {
        LogUtil.i(TAG,  "devtestseWakeuptLogLevel : " + logLevel);
        final int MIN_LOG_LEVEL = 0;
        // Negative levels become 0 and there is no upper bound. Before any wakeup start or
        // listener registration the level is dropped.
        if (logLevel < MIN_LOG_LEVEL) {
            logLevel = MIN_LOG_LEVEL;
        }
        if (SpeechEventManager.mWpManager != null) {
            HashMap<String, Integer> params = new HashMap<>();
            params.put("kwd.loglevel", logLevel);
            SpeechEventManager.mWpManager.send("wak.kwd_log_level", new JSONObject(params).toString(), null, 0, 0);
        }
    }

    public static void exitWakeup() {
        LogUtil.i(TAG, "exitWakeup");

        // Stamps the stop time into the wp.stop event for pairing with wakeup_start_time.
        long stopWpTime = System.currentTimeMillis();
        LogUtil.v(CommonParam.TAG_TIME_TYPE_WP, "time=" + stopWpTime + ", stop");

        HashMap<String, Object> params = new HashMap<>();
        params.put("wakeup_stop_time", String.valueOf(stopWpTime));

        if (SpeechEventManager.mWpManager != null) {
            SpeechEventManager.mWpManager.send("wp.stop", new JSONObject(params).toString(), null, 0, 0);
        }
    }

    /**
     * Uses its own slot manager. Missing name, pid and url are filled with defaults, and pid is
     * put as the string "400" rather than a number.
     */
    public static void startUpload(Context context, JSONObject jsonobj, IEventListener listener) {
        if (jsonobj == null || TextUtils.isEmpty(jsonobj.toString()) || context == null) {
            if (context != null) {
                Toast.makeText(context,
                        "\u8bed\u97f3\u901a\u8baf\u5f55\u4e0a\u4f20\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a\uff0c\u542f\u52a8\u5931\u8d25\uff01",
                        Toast.LENGTH_LONG).show();
            } else {
                Log.e(TAG,
                        "\u8bed\u97f3\u901a\u8baf\u5f55\u4e0a\u4f20\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a\uff0c\u542f\u52a8\u5931\u8d25\uff01");
            }
            return;
        }
        LogUtil.i(TAG, "startUpload params : " + jsonobj.toString());
        if (SpeechEventManager.mSlotManager == null) {
            SpeechEventManager.mSlotManager = EventManagerFactory.create(context, "slot");
        }
        SpeechEventManager.mSlotManager.registerListener(listener);

        try {

            if (!jsonobj.has("name")) {
                jsonobj.put("name", "contacts");
            }
            if (!jsonobj.has("pid")) {
                jsonobj.put("pid", "400");
            }
            if (!jsonobj.has("url")) {
                jsonobj.put("url", "https://upload.example/words/add");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (SpeechEventManager.mSlotManager != null) {
            LogUtil.i(TAG,"send uploader.start param : " + jsonobj.toString());
            SpeechEventManager.mSlotManager.send("uploader.start", jsonobj.toString(), null, 0, 0);

        }

    }

    public static void exitUpload() {
        LogUtil.i(TAG, "exitUpload");
        if (SpeechEventManager.mSlotManager != null) {
            SpeechEventManager.mSlotManager.send("uploader.cancel", null, null, 0, 0);
        }
    }


    /**
     * Lets a listener be attached before the first start; a null listener returns early without
     * creating the manager.
     */
    public static void registerASRListener(Context context, IEventListener asrEventListener) {
         if (asrEventListener == null) {
             return;
         }
        if (SpeechEventManager.mAsrManager == null) {
            SpeechEventManager.mAsrManager = EventManagerFactory.create(context, "asr");
        }
        SpeechEventManager.mAsrManager.registerListener(asrEventListener);
    }

    public static void registerWpListener(Context context, IEventListener wpEventListener) {
        if (wpEventListener == null) {
            return;
        }
        if (SpeechEventManager.mWpManager == null) {
            SpeechEventManager.mWpManager = EventManagerFactory.create(context, "wp");
        }
        SpeechEventManager.mWpManager.registerListener(wpEventListener);

    }

    public static void registerSlotListener(Context context, IEventListener slotEventListener) {
        if (slotEventListener == null) {
            return;
        }
        if (SpeechEventManager.mSlotManager == null) {
            SpeechEventManager.mSlotManager = EventManagerFactory.create(context, "slot");
        }
        SpeechEventManager.mSlotManager.registerListener(slotEventListener);
    }

    /**
     * A no-op when the manager was never created or the listener is null.
     */
    public static void unregisterASRListener(IEventListener asrEventListener) {
        if (SpeechEventManager.mAsrManager == null || asrEventListener == null) {
            return;
        }
        SpeechEventManager.mAsrManager.unregisterListener(asrEventListener);
    }

    public static void unregisterWpListener(IEventListener wpEventListener) {
        if (SpeechEventManager.mWpManager == null || wpEventListener == null) {
            return;
        }
        SpeechEventManager.mWpManager.unregisterListener(wpEventListener);

    }

    public static void unregisterSlotListener(IEventListener slotEventListener) {
        if (SpeechEventManager.mSlotManager == null || slotEventListener == null) {
            return;
        }
        SpeechEventManager.mSlotManager.unregisterListener(slotEventListener);
    }

    /**
     * Drops the recognition, wakeup and upload managers so that the next start or register call
     * creates new ones, and frees the high-pass filter.
     */
    public static void release() {
        SpeechEventManager.mAsrManager = null;
        SpeechEventManager.mWpManager = null;
        SpeechEventManager.mSlotManager = null;
        HPFManager.getInstance().free();    //free filter
    }

    /**
     * Casts to EventManagerAsr, so it relies on the factory's "asr" kind returning that type.
     */
    public static void removeAsrListener() {
        if (SpeechEventManager.mAsrManager != null) {
            ((EventManagerAsr) SpeechEventManager.mAsrManager).removeAsrAllListener();
        }

    }


    private static EventManager mMicManager;

    /**
     * Sets the log level before logging and forces infile to "3", but merges no stored params and
     * applies no global config.
     */
    public static void startMic(Context context, JSONObject jsonobj, IEventListener listener) {
        LogUtil.i(TAG, "startMic");

        if (jsonobj == null || TextUtils.isEmpty(jsonobj.toString()) || context == null) {
            if (context != null) {
                Toast.makeText(context,
                        "\u8bed\u97f3mic\u9884\u70ed\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a\uff0c\u542f\u52a8mic\u5931\u8d25\uff01",
                        Toast.LENGTH_LONG).show();
            }else {
                Log.e(TAG,
                        "\u8bed\u97f3mic\u9884\u70ed\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a\uff0c\u542f\u52a8mic\u5931\u8d25\uff01");
            }

            return;
        }
        setLogLevel(jsonobj);
        Log.d(TAG, "startMic SDK VERSION_NAME: " + getSdkVersion()  + ", SDK VERSION_NAME_QA: : " + getSdkVersionQA() +", input param : " + jsonobj.toString());
        long startMicTime = System.currentTimeMillis();

        if (SpeechEventManager.mMicManager == null) {
            SpeechEventManager.mMicManager = EventManagerFactory.create(context, "mic");
        }
        SpeechEventManager.mMicManager.registerListener(listener);
        try {
            jsonobj.put("infile", "3");
            if (!jsonobj.has("sockettype")) {
                jsonobj.put("sockettype", 0);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (SpeechEventManager.mMicManager != null) {
            LogUtil.i(TAG, "send mic.start param : " + jsonobj.toString());
            SpeechEventManager.mMicManager.send("mic.start", jsonobj.toString(), null, 0, 0);
        }



    }

    public static void closeMic() {
        LogUtil.i(TAG, "closeMic");
        if (SpeechEventManager.mMicManager != null) {
            SpeechEventManager.mMicManager.send("mic.stop", null, null, 0, 0);
        }
    }


     public static String getSdkVersion() {
        return SpeechConstant.VERSION_NAME;
     }

     public static void mkDir() {
        Util.mkDir();
     }

    /**
     * An empty resource path or target dir returns false without touching files; otherwise the
     * result of the MD5 check and copy is returned.
     */
    public static boolean initModelFile(String resPath, String targetDir) {

        if (TextUtils.isEmpty(resPath) || TextUtils.isEmpty(targetDir)) {
            return false;
        }
        return Util.CheckMD5AndCopyFile(resPath, targetDir);
    }

    /**
     * Set only at the very end of a successful initSDK, and nothing in this class sets it back, so
     * later initSDK calls return -11.
     */
    private static boolean hasInit = false;

    public static void setEnableTurboNet(boolean turboNet) {

    }


    public static void setEnableQuic(boolean quic) {

    }

    public static void setEnableE2E(boolean e2e) {
        LogUtil.i(TAG, "setEnableE2E: " + e2e);
    }

    /**
     * The name is stored on the QUIC engine.
     */
    public static void setTurboNetLibraryName(String name) {
        LogUtil.i(TAG, "setTurboNetLibraryName: " + name);
        QuicEngine.getInstance().setLibraryPath(name);
    }

    /**
     * Returns -13 for a null config, base map or context; -12 when pid or device_id is missing;
     * -11 after a successful earlier init; -1 when OTA init fails; and 0 on success. A failure
     * leaves hasInit false, so the call can be retried, but the steps that ran before the failure
     * are not undone.
     */
    public static int initSDK(Context context, SDKConfig sdkConfig) {
        // 1  check if input param is valid
        if (sdkConfig == null || sdkConfig.baseParamMap == null || context == null) {
            return -13;
        } else if (!sdkConfig.baseParamMap.containsKey("pid")
                || !sdkConfig.baseParamMap.containsKey("device_id")) {
            return -12;
        } else if (hasInit) {
            return -11;
        }
        sAppContext = context.getApplicationContext();

        Map<String, String> baseParamMap = sdkConfig.baseParamMap;
        String pid = baseParamMap.get("pid");
        String deviceId = baseParamMap.get("device_id");
        // 2 load libraries
        try {
            // Any load failure, including an Error such as UnsatisfiedLinkError, is only printed,
            // and initialization continues.
            BDSSDKLoader.loadLibraries();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // 3 init aec and mic
        BaseAecManager.getInstance().initSelect();
        // The microphone stream receives its context after AEC selection.
        BaseMicInputStream.setContext(context);

        // 4 collect offline event
        //init offline sdk
        if (ConfigUtil.isEnableOfflineCollection()) {
            // Reads the offline collection switch as it stands now; the start methods'
            // enable_statistic_data_check can change it only later.
            AnalysisInterceptor.getInstance().externInit(context, pid);
        }

        // 5 handle asr params
        handleAsrParams(sdkConfig.baseParamMap);
        // The value is a JSON string with log_folder_path, log_file_size in MB and log_file_mode
        // for append. Invalid JSON is printed and skipped, and initialization continues.
        if (sdkConfig.baseParamMap.containsKey("openSDKLogFile")) {
            try {
                JSONObject sdkLogParam = new JSONObject(sdkConfig.baseParamMap.get("openSDKLogFile"));
                String logFolderPath = sdkLogParam.optString("log_folder_path");
                double logFileSize = sdkLogParam.optDouble("log_file_size");
                boolean isAppend = sdkLogParam.optBoolean("log_file_mode");
                openSDKLogFile(logFolderPath, logFileSize, isAppend);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 6 prepare ota param
        if (sdkConfig.otaParamMap == null) {
            // Null maps are replaced on sdkConfig itself, so OTA, config and upload components all
            // get non-null maps and share the same instances.
            sdkConfig.otaParamMap = new HashMap<>();
        }
        if (sdkConfig.otaAlgResMap == null) {
            sdkConfig.otaAlgResMap = new HashMap<>();
        }
        if (sdkConfig.externalMap == null) {
            sdkConfig.externalMap = new HashMap<>();
        }

        MapUtil.addToMapIfNotExist(sdkConfig.otaParamMap, "pid", pid);
        MapUtil.addToMapIfNotExist(sdkConfig.externalMap, "device_id", deviceId);

        // 7 init ota
        int otaRet = OtaEngine.getInstance().initOta(context, sdkConfig.otaParamMap, sdkConfig.otaAlgResMap, sdkConfig.externalMap, sdkConfig.otaListener);
        // A negative OTA result stops init before config, upload and debug setup run.
        if (otaRet < 0) {
            Log.d(TAG, "OtaEngine.getInstance().initOta ret" + otaRet);
            return -1;
        } else {
            Log.d(TAG, "initOta" + " algResMap: " + sdkConfig.otaAlgResMap + ", otaRet: " + otaRet);
        }

        // 8 prepare config
        ParamsManager.getInstance().initConfigParams(context, sdkConfig.baseParamMap, sdkConfig.externalMap);

        // 9 prepare upload
        AudioUploadManager.getInstance().init(context, sdkConfig.baseParamMap, sdkConfig.externalMap);

        // 10 prepare asr upload
        AsrUploadManager.getInstance().init(context, sdkConfig.baseParamMap, sdkConfig.externalMap);

        // 11 prepare debug upload
        if (ConfigUtil.isEnableDebugLogAudio()) {
            // Debug upload is configured only when the debug switch is on at init time; turning it
            // off later through startAsr also stops the auto requests.
            SwitchRequest.getInstance().config(sdkConfig.baseParamMap, sdkConfig.externalMap);
            SwitchRequest.getInstance().enableAutoRequest();
            DebugController.getInstance().clearDumpDir(true);
            if (DebugController.getInstance().isNeedDebug()) {
                DebugController.getInstance().startDebugUpload();
            }
        }

        // Marks success only after every step has run.
        hasInit = true;
        return 0;
    }

    /**
     * A missing or non-numeric log_level makes Integer.parseInt throw (parseInt(null) throws
     * NumberFormatException); the error is logged and the current level is left unchanged.
     */
    private static void handleAsrParams(Map<String, String> asrMap) {
        if (asrMap == null || asrMap.size() == 0) {
            return;
        }
        String logLevel = getValueFromMap(asrMap, "log_level");
        try {
            LogUtil.setLogLevel(Integer.parseInt(logLevel));
            Log.d(TAG, "handleAsrParams getLogLevel: " + LogUtil.getLogLevel());
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns null for a null or empty map and for an absent key; otherwise it returns whatever
     * value is stored, which may itself be null.
     */
    private static<T> T getValueFromMap(Map<String, T> map, String key) {
        if (map == null || map.size() == 0) {
            return null;
        }
        if (map.containsKey(key)) {
            return map.get(key);
        }
        return null;
    }

    public static String getAlgResVersion() {
        LogUtil.d(TAG, "getOtaAlgResVersion using alg res version");
        return OtaEngine.getInstance().getAllAlgVersion();
    }

    /**
     * Reads versions from the given resource paths instead of the resources the OTA engine itself
     * tracks.
     */
    public static String getAlgResVersion(Map<String, String> resPaths) {
        LogUtil.d(TAG, "getOtaAlgResVersion from algResPathMap");
        return OtaEngine.getInstance().getAllAlgVersion(resPaths);
    }

    public static void setOtaExternal(String key, String value) {
        LogUtil.d(TAG, "setOtaExternal");
        OtaEngine.getInstance().setExternal(key, value);
    }

    public static String getSdkVersionQA() {
        return SpeechConstant.VERSION_NAME_QA;
    }

    public static void getMicDetectInquiry(Context context, String configInfo) {

    }

    public static int startMicDetect(Context context, String configInfo) {
        return 0;
    }

    public static void stopMicDetect(Context context) {

    }

    /**
     * Sends the same asr.config event as asrConfig, so the manager cannot tell the two calls
     * apart.
     */
    public static void asrUpload(Context context, JSONObject jsonobj){
        if (jsonobj == null || TextUtils.isEmpty(jsonobj.toString()) || context == null) {
            if (context != null) {
                Toast.makeText(context, "\u8bed\u97f3\u8bc6\u522b\u4e0a\u4f20\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a!",
                        Toast.LENGTH_LONG).show();
            }else {
                LogUtil.e(TAG, "\u8bed\u97f3\u8bc6\u522b\u4e0a\u4f20\u5fc5\u8981\u53c2\u6570\u4e3a\u7a7a!");
            }
            return;
        }
        LogUtil.i(TAG, "asrUpload params : " + jsonobj.toString());

        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.config", jsonobj.toString(), null, 0, 0);
        }
    }

    public static void exitMultiAsr() {

    }

    public static String getWakeupWords(String params) {
        return null;
    }

    public static void setSupportDCI(boolean supportDCI){

    }

    public static void setStatisticListener(IStatisticListener listener) {

    }

    /**
     * A static switch on QuicEngine, read by that class; set it before the engine is used.
     */
    public static void useExternalTurbonetEngine(boolean use_external_engine) {
        QuicEngine.USE_EXTERNAL_ENGINE = use_external_engine;
    }

    /**
     * A null or empty host is ignored, and the previous host is kept.
     */
    public static void setPreConnectHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            QuicEngine.setPreConnectHost(host);
        }
    }

    public static void setTurbonetCuid(String cuid) {
        LogUtil.d(TAG, "setTurbonetCuid");
        QuicEngine.getInstance().setCuid(cuid);
    }

    public static void initTurbonetEngine(Context context) {
        LogUtil.d(TAG, "initTurbonetEngine");
        QuicEngine.getInstance().init(context);
    }

    public static HashMap getTurbonetParams() {
        LogUtil.d(TAG, "getTurbonetParams");
        return QuicEngine.getTurbonetParams();
    }

    public static Object getTurbonetEngine() {
        LogUtil.d(TAG, "getTurbonetEngine");
        return QuicEngine.getInstance().getTurbonetEngine();
    }

    /**
     * The same engine object is handed to both the QUIC wrapper and the OTA engine, so both use
     * one network stack.
     */
    public static void setTurbonetEngine(Object engine) {
        Log.d(TAG, "setTurbonetEngine engine: " + engine);
        QuicEngine.getInstance().setTurbonetEngine(engine);
        OtaEngine.getInstance().setTurbonetEngine(engine);
    }

    /**
     * A null object is passed on as null rather than "{}", unlike pauseASR.
     */
    public static void exitASR(JSONObject jsonObject) {
        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.cancel", jsonObject != null ? jsonObject.toString() : null, null, 0, 0);
        }
    }

    /**
     * Sends only the caller's parameters, so no asr_stop_time is added.
     */
    public static void stopASR(JSONObject jsonObject) {
        if (SpeechEventManager.mAsrManager != null) {
            SpeechEventManager.mAsrManager.send("asr.stop", jsonObject != null ? jsonObject.toString() : null, null, 0, 0);
        }
    }


    public static void removeMicChangeListener(IEventListener listener) {

    }

    public static void getMicUsingInquiry(IEventListener listener) {

    }

    public static void startMicChange(String params, IEventListener listener) {

    }

    public static void initModelFile(Map<String, String> initModelFileMap, IModelFileInitListener listener) {

    }

    public static void startLcService(Context context ,LcMessageListener listener) {
        DcsLongConnectionService.startLcService(context, listener);
    }

    public static void startLcService(Context context, LcMessageListener listener, String userRequestId) {
        DcsLongConnectionService.startLcService(context, listener, userRequestId);
    }

    public static void addLcMessageListener(LcMessageListener listener) {
        DcsLongConnectionService.addConnMessageListener(listener);
    }

    /**
     * Returns null before any startAsr or registerASRListener call, and after release.
     */
    public static EventManager getAsrEventManager() {
        return mAsrManager;
    }

    public static void lcConnect(String userRequestId) {
        DcsLongConnectionService.connect(userRequestId);
    }

    public static void disLcConnect(String userRequestId) {
        DcsLongConnectionService.disConnect(userRequestId);
    }

    public static int getLcConnectStatus() {
        return DcsLongConnectionService.getConnectStatus();
    }

    public static int isLcConnected() {
        return DcsLongConnectionService.isConnected();
    }

    public static int isDisLcConnected() {
        return DcsLongConnectionService.isDisConnected();
    }

    public static void onLcDestroy() {
        DcsLongConnectionService.onDestroy();
    }

    /**
     * The string is turned into a stream, and both overloads then take the same concurrent post
     * path.
     */
    public static void startEventStreamPostSync(Context context, HashMap params, String str, IEventListener listener) {
        startEventStreamPostConcurrent(context, params, StreamUtil.getInputStream(str), listener);
    }

    public static void startEventStreamPostSync(Context context, HashMap params, InputStream inputStream, IEventListener listener) {
        startEventStreamPostConcurrent(context, params, inputStream, listener);
    }

    private static BlockingQueue<DcsEvent> postEventsQueue = new LinkedBlockingQueue<DcsEvent>();
    private static List<EventManager> postEventManagerList = new ArrayList<>();
    private static boolean initPostEvent = false;
    private static int postThreadSize = 3;
    private static ExecutorService postEventExecutorService;
    private static int eventId = -1;
    private static Object putLock = new Object();

    /**
     * Fills defaults into the caller's map (which it mutates) and applies a log level, then hands
     * the post to DcsPostEventManager. A null context or listener logs an error and posts nothing.
     */
    private static void startEventStreamPostConcurrent(Context context, HashMap paramMap, InputStream inputStream, IEventListener listener) {
        if (context == null || listener == null) {
            LogUtil.e(TAG, "context or listener is null, EventPost failed");
            return;
        }
        if (paramMap == null) {
            paramMap = new HashMap();
        }
        if (!paramMap.containsKey("dumi_client_id")) {
            paramMap.put("dumi_client_id", "dumiclientid");
        }
        if (!paramMap.containsKey("dcs_data_pam")) {
            paramMap.put("dcs_data_pam", "pam");
        }

        // Without log_level the level resolves from the BDSPEECH property as in setLogLevel,
        // without the directory check, and is stored as an Integer.
        if (!paramMap.containsKey("log_level")) {
            int logLevel = 10;

            if (logLevel == 10) {
                if (Log.isLoggable("BDSPEECH", Log.VERBOSE)) {
                    logLevel = Log.VERBOSE;
                } else if (Log.isLoggable("BDSPEECH", Log.DEBUG)) {
                    logLevel = Log.DEBUG;
                }
            }

            paramMap.put("log_level", logLevel);
            LogUtil.setLogLevel(logLevel);
        } else {
            // A log_level value that is not an Integer, such as the string "3", throws
            // ClassCastException; it is caught and the level stays 10.
            int logLevel = 10;
            try {
                logLevel = (Integer) paramMap.get("log_level");
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.setLogLevel(logLevel);
        }

        // The JSON form is built only for the log line; the map itself is what gets posted.
        String paramsJson = new JSONObject(paramMap).toString();
        LogUtil.i(TAG, "startEventStreamPostConcurrent paramsJson=" + paramsJson);

        DcsPostEventManager.getInstance().startPostEvent(context, paramMap, inputStream, listener);
    }

    public static void cancelEventPost() {
        DcsPostEventManager.getInstance().cancelEventPost();
    }

    public static void destroyEventPost() {
        DcsPostEventManager.getInstance().destroyPostEvent();
    }

    /**
     * The header map reference is stored in a static field shared by all later event posts, so
     * later changes to the caller's map are seen too.
     */
    public static void setPostEventHeader(Map<String, String> headers) {
        BDSHttpRequestMaker.postEventHeaders = headers;
    }

    public static void setAsrHeader(Map<String, String> headers) {
        BDSHttpRequestMaker.asrHeaders = headers;
    }

    /**
     * Stored in BDSHttpRequestMaker and used by requests made after this call.
     */
    public static void setHttpConnectTimeout(int connTimout) {
        BDSHttpRequestMaker.setConnectTimeout(connTimout);
    }

    public static void setHttpReadTimeout(int readTimout) {
        BDSHttpRequestMaker.setTimeoutDuration(readTimout);
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns -1, then closes both streams.
     */
    private static byte[] getByteDataByStream(InputStream ins) {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        int ch;
        byte imgdata[] = new byte[4096];
        try {
            while (-1 != (ch = ins.read(imgdata))) {
                bytestream.write(imgdata, 0, ch);
            }
        } catch (IOException e) {
            // On a read error the loop stops and the bytes gathered so far are still returned.
            e.printStackTrace();
        }

        byte data[] = bytestream.toByteArray();
        try {
            ins.close();
            bytestream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * The same channel count that startAsr sends as available_mic.
     */
    public static int getMicChannelNum() {
        return BaseMicInputStream.getChannelNum();
    }

    /**
     * The same id that startAsr puts into decoder-server.uid.
     */
    public static String getSpeechDeviceId(Context context) {
        return Policy.uid(context);
    }

    public static void openSDKLogFile(String logFileFolderPath, double allowFileSizeInMB, boolean append) {
        LogUtil.d(TAG, "openSDKLogFile, path: " + logFileFolderPath + ", fileSize: "
                    + allowFileSizeInMB + ", append: " + append);
        // A null or empty folder, or a size of zero or less, is rejected, and no log file is
        // opened.
        if (logFileFolderPath == null || logFileFolderPath.isEmpty() || allowFileSizeInMB <= 0) {
            LogUtil.d(TAG, "invalid input");
            return ;
        }
        LogUtil.openLogFile(logFileFolderPath, allowFileSizeInMB, append);
    }

    public static void removeSDKLogFile() {
        LogUtil.d(TAG, "removeSDKLogFile");
        // removeSDKLogFile, closeSDKLogFile and the two getters act on the file opened by
        // openSDKLogFile, directly or through initSDK's openSDKLogFile entry.
        LogUtil.removeLogFile();
    }

    public static void closeSDKLogFile() {
        LogUtil.d(TAG, "closeSDKLogFile");
        LogUtil.closeLogFile();
    }

    public static String getSDKLogFileName() {
        LogUtil.d(TAG, "getSDKLogFileName");
        return LogUtil.getLogFileName();
    }

    public static long getSDKLogFileSize() {
        LogUtil.d(TAG, "getSDKLogFileSize");
        return LogUtil.getLogFileSize();
    }
}
