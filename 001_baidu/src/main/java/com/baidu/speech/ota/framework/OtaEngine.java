/*
 * Keeps a speech SDK's on-device algorithm model files current through an OTA service singleton,
 * OtaServiceManager. initOta checks its parameters, creates the update and built-in directories,
 * and reports each algorithm's resource version to the service; getVersion reads that version from
 * the file header. When algorithm OTA is enabled, it also refreshes the built-in copies from
 * assets and chooses which copy each algorithm uses. The inner listener stores service events in
 * default SharedPreferences, and a later checkAsrSdkVersion acts on them: a revert empties the
 * update directory, and a ready event copies the model pool into it. The chosen paths are kept in
 * the shared pathMap, which getAlgPath and the version getters read.
 */
package com.baidu.speech.ota.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.algota.IOTAEventEngine;
import com.baidu.algota.IOTAEventListener;
import com.baidu.algota.IOTAEventManager;
import com.baidu.algota.OtaServiceManager;
import com.baidu.algota.utils.internal.CFun;
import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.config.GlobalConfig;
import com.baidu.speech.utils.AssetUtil;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance. It is handed to initOtaSdk as the event manager alongside
 * its own inner listener.
 */
public class OtaEngine implements IOTAEventEngine, IOTAEventManager {

    private static final String TAG = OtaEngine.class.getSimpleName();

    private static final String OTA_EVENT_NAME = "ota_event_name";

    private static final String OTA_EVENT_PARAM = "ota_event_param";

    private static final String ASR_SDK_VERSION = "asr_sdk_version";

    /**
     * Maps each algorithm key to the resource path now in use. initOta, setUsingResPath and
     * updateOtaInfo write it; getAlgPath, getDatFileVersion and getAllAlgVersion read it. Each
     * single put or get is synchronized.
     */
    private Map<String, String> pathMap = Collections.synchronizedMap(new HashMap<String, String>());

    private volatile boolean modelReady = false;

    private String otaFilePath = "";
    private int mSilentUpdate = 0;
    /**
     * Only this many bytes of a resource header are read by getVersion, so a version string must
     * sit within the first 100 bytes.
     */
    private final int mMaxModelBufSize = 100;

    /**
     * registerListener adds to this list and unregisterListener removes from it; registerListener
     * ignores null and duplicate entries.
     */
    private final List<IOTAEventListener> mListeners = Collections.synchronizedList(
            new ArrayList<IOTAEventListener>());

    private Context mContext;
    private OtaEventCallback mOtaOuterListener = null;

    /**
     * Private so that the holder's instance is the only one.
     */
    private OtaEngine() {}

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class OtaEngineHolder {
        private static final OtaEngine INSTANCE = new OtaEngine();
    }

    public static OtaEngine getInstance() {
        return OtaEngineHolder.INSTANCE;
    }

    /**
     * 初始化OTA SDK
     *
     * @param context   ApplicationContext or Activity
     * @param otaParamMap   OTA SDK参数意义请参照OTA MANUAL
     * @param algResMap     PathMap<ID, InternalFilePath | RawFilePath | AssetFilePath>
     * @param externalMap   OTA SDK external 参数
     * @return 0 成功，负数为错误码
     */
    public int initOta(Context context, Map<String, String> otaParamMap,
                       Map<String, String> algResMap,
                       Map<String, String> externalMap, OtaEventCallback listener) {

        // Return codes: -6 for a null context, -1 for empty params, -3 for a missing pid, ota_url
        // or ota_root, the negative code from checkOtaEnv, -5 if initOtaSdk fails, otherwise 0.
        // Both otaParamMap and a non-null algResMap are changed in place.
        if (context == null) {
            return -6;
        }

        // 初始化判断OTA SDK 参数是否为空
        if (otaParamMap == null || otaParamMap.size() == 0) {
            return -1;
        }
        // 初始化判断OTA SDK 参数是否有关键信息
        if (!(otaParamMap.containsKey("pid") && otaParamMap.containsKey("ota_url")
                && otaParamMap.containsKey("ota_root"))) {
            LogUtil.e(TAG, "can't find key params: " + otaParamMap.toString());
            return -3;
        }
        // Runs before anything else because it stores the root, update and built-in paths in
        // ConfigUtil, which every later file step reads.
        int code = checkOtaEnv(otaParamMap);
        if (code < 0) {
            Log.d(TAG, "checkOtaEnv ret" + code);
            return code;
        }

        if (algResMap == null) {
            algResMap = new HashMap<String, String>();
        }

        // 默认资源路径配置
        for (String key : GlobalConfig.OTA_ALGO_MAP.keySet()) {
            String value = GlobalConfig.PRESET_ALGO_PATH_MAP.get(key);
            if (!algResMap.containsKey(key) && value != null) {
                algResMap.put(key, value);
            }
        }
        if (!otaParamMap.containsKey("ota_module")) {
            otaParamMap.put("ota_module", "speech-asr");
        }
        // The application context is set before initOtaSdk is called, so events the service raises
        // from then on are saved instead of dropped by the inner listener's null check.
        mContext = context.getApplicationContext();
        LogUtil.d(TAG, "initOta switch: " + ConfigUtil.isEnableAlgOta()
                + ", paramMap: " + otaParamMap + ", algResMap: " + algResMap
                + ", externalMap: " + externalMap);
        mOtaOuterListener = listener;
        JSONObject params = new JSONObject(otaParamMap);
        if (algResMap.size() > 0) {
            try {
                JSONArray algArray = new JSONArray();
                for(String key : algResMap.keySet()) {
                    String resPath = algResMap.get(key);
                    // A resource that cannot be read gives an empty version, not an exception. A
                    // JSON error, though, leaves the loop and skips ota_algorithms entirely, while
                    // the paths already recorded stay in pathMap.
                    String version = getVersion(key, resPath);
                    JSONObject obj = new JSONObject();
                    obj.put("name", key);
                    obj.put("version", version);
                    algArray.put(obj);
                    // This is only the first path recorded; when OTA is enabled, setUsingResPath
                    // later replaces the entries it covers.
                    setAlgPath(key, resPath);
                }
                params.put("ota_algorithms", algArray);
            } catch (Exception e) {
                LogUtil.e(TAG, "gen alg res info error!");
                LogUtil.printVoiceLog(TAG, e);
            }
        }

        LogUtil.d(TAG, "initOta init param=" + params);
        boolean bRes = OtaServiceManager.getInstance().initOtaSdk(context, params, mOtaInnerListener, this);
        if (!bRes) {
            return -5;
        }
        int interval = 0;
        try {
            // A missing key makes parseInt receive null and throw, which is caught. So "abc", an
            // absent key, "0" and "-5" all end up as 360, and "120" stays 120.
            interval = Integer.parseInt(otaParamMap.get("ota_request_interval"));
        } catch (Exception e) {
            LogUtil.e(TAG, "get interval error, default interval: " + interval);
            LogUtil.printVoiceLog(TAG, e);
        }
        if (interval <= 0) {
            interval = 360;
        }
        setRequestTimer(interval);
        // Module info is sent through innerSetModuleInfo, which is not gated, unlike the public
        // setModuleInfo that checks isEnableAlgOta.
        Map<String, String> moduleMap = new HashMap<>();
        moduleMap.put("module", "speech-asr");
        moduleMap.put("sdk_version", "4.8.3.289_6");
        innerSetModuleInfo(moduleMap);

        if (externalMap != null && externalMap.size() > 0) {
            for (String externalKey: externalMap.keySet()) {
                String value = externalMap.get(externalKey);
                // setExternal swallows its own exceptions, so one failing pair does not stop the
                // remaining keys.
                setExternal(externalKey, value);
            }
        }

        if (ConfigUtil.isEnableAlgOta()) {
            // The order matters. Built-in copies are first matched to assets by MD5. Then pending
            // events and SDK version changes are applied, and paths are chosen. Only after that is
            // the request cycle started.
            checkFileAndMd5(mContext, GlobalConfig.OTA_ALGO_MAP);
            getInstance().checkAllLatestResVer(mContext);
            LogUtil.d(TAG, "ota startOtaRequest");
            startOtaRequest();
        }

        return 0;
    }

    /**
     * 检测SDK运行的必要工作目录是否创建、权限设置是否可以访问
     *
     * @param otaParamMap
     * @return
     */
    private static int checkOtaEnv(Map<String, String> otaParamMap) {
        if (otaParamMap == null || otaParamMap.size() == 0) {
            return -33;
        }
        // A path not given is empty ("not set"), so creating it below fails.
        ConfigUtil.setOtaBuildInPath(otaParamMap.getOrDefault("ota_buildin_path", ""));
        ConfigUtil.setOtaUpdatePath(otaParamMap.getOrDefault("ota_update_path", ""));
        // ota_root is always present here, because initOta returns -3 before this call without it.
        ConfigUtil.setOtaRootPath(otaParamMap.get("ota_root"));
        // The update directory is made first. If that fails, -11 is returned and the built-in
        // directory is not tried; a failure on the built-in directory gives -22.
        File file = new File(ConfigUtil.getOtaUpdatePath());
        if (!file.exists()) {
            boolean create = file.mkdirs();
            if (!create) {
                Log.d(TAG, "initSDK initOta create filePath: " + ConfigUtil.getOtaUpdatePath() + " failed");
                return -11;
            } else {
                Log.d(TAG, "initSDK initOta create " +
                        "ota=" + create + ", path=" + file.getPath());
                // The new directory becomes readable and traversable by everyone (ownerOnly false)
                // but writable only by its owner.
                file.setReadable(true, false);
                file.setWritable(true, true);
                file.setExecutable(true, false);
            }
        }

        file = new File(ConfigUtil.getOtaBuildInPath());
        if (!file.exists()) {
            boolean create = file.mkdirs();
            if (!create) {
                Log.d(TAG, "initSDK initOta create filePath: " + ConfigUtil.getOtaBuildInPath() + " failed");
                return -22;
            } else {
                Log.d(TAG, "initSDK initOta create " +
                        "ota=" + create + ", path=" + file.getPath());
                file.setReadable(true, false);
                file.setWritable(true, true);
                file.setExecutable(true, false);
            }
        }
        return 0;
    }

    /**
     * 递归删除目录下的所有文件（保留目录本身）
     * @param directory
     */
    public void deleteFilesInDirectory(File directory){
        // Files are deleted at every depth, but no directory is removed, so subdirectories remain
        // empty. A failed delete is only logged.
        if(null == directory || !directory.isDirectory()){
            LogUtil.e(TAG, "delete directory is null or is not directory");
            return;
        }
        LogUtil.i(TAG, "delete directory:" + directory.getAbsolutePath());
        File[] files = directory.listFiles();
        if (files == null) {
            LogUtil.e(TAG,directory.getAbsolutePath() + " have no children files");
            return;
        }
        for (File file : files) {
            if(file.isDirectory()){
                LogUtil.i(TAG,"delete file is directory:" + directory.getAbsolutePath());
                // 递归删除
                deleteFilesInDirectory(file);
            }else{
                boolean ret = file.delete();
                LogUtil.i(TAG,"delete file:" + file.getAbsolutePath() + ":" + ret);
            }
        }
    }

    /**
     * revert
     * @param context
     */
    public void sdkRevert(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Builds the same ota_file_path JSON that revertOperation reads, pointing at the model
            // pool, so a manual revert follows the stored-event path.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ota_file_path", OtaServiceManager.getInstance().getModelPoolPath());
            String strJson = jsonObject.toString();
            LogUtil.d(TAG, "executeSdkRevert strJson: " + strJson);
            revertOperation(context, strJson);
        } catch (JSONException e) {
            LogUtil.e(TAG, "executeSdkRevert error: " + e);
        }
    }

    /**
     * ota revert 处理流程
     */
    private void otaRevert(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String name = sharedPref.getString(OTA_EVENT_NAME, "");
        String params = sharedPref.getString(OTA_EVENT_PARAM, "");
        LogUtil.i(TAG, "otaRevert start name: " + name +
                " params: " + params);
        // Acts only on a stored ota.revert event. If params is empty, revertOperation's JSON parse
        // fails and is caught, so the pool is not told to delete, but the update directory is
        // still cleared.
        if (!"ota.revert".equals(name)) {
            return;
        }
        revertOperation(context, params);
        LogUtil.i(TAG, "otaRevert finish");
    }

    /**
     * Synchronized on the instance, like setUsingResPath, so a revert cannot interleave with path
     * selection. The steps run in order: empty the update directory, ask the service to delete the
     * pool files, blank the three ConfigUtil model files, then clear the stored event so it is not
     * replayed on the next start.
     */
    private synchronized void revertOperation(Context context, String params) {
        if (context == null) {
            return;
        }
        LogUtil.i(TAG, "otaRevert start");
        File file = new File(ConfigUtil.getOtaUpdatePath());
        LogUtil.i(TAG, "otaRevert updateFile: " + file.getAbsolutePath() + ", exists: " + file.exists());
        if (file.exists()) {
            deleteFilesInDirectory(file);
        }
        try {
            JSONObject object = new JSONObject(params);
            String otaFilePath = object.optString("ota_file_path");
            OtaServiceManager.getInstance().nofifyDeleteOtaFiles(otaFilePath);
            LogUtil.i(TAG, "otaRevert delete ota dir: " + otaFilePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ConfigUtil.setVadOtaModelFile("");
        ConfigUtil.setAecOtaModelFile("");
        ConfigUtil.setWakeupOtaModelFile("");
        resetCallbackData(context);
    }

    private void otaUpdate(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String name = sharedPref.getString(OTA_EVENT_NAME, "");
        String params = sharedPref.getString(OTA_EVENT_PARAM, "");
        LogUtil.i(TAG, "otaUpdate start name: " + name +
                " params: " + params);

        // Runs only for a stored ota.ready with non-empty params. The trailing slash is needed
        // because copyFromModelPool joins the destination and file name by plain concatenation.
        if ("ota.ready".equals(name) && !TextUtils.isEmpty(params)) {
            try {
                JSONObject object = new JSONObject(params);
                String otaFilePath = object.optString("ota_file_path");
                if (!otaFilePath.isEmpty()) {
                    int ret = copyFromModelPool(true, otaFilePath, ConfigUtil.getOtaUpdatePath() + "/");
                    // The pool files are deleted and the event cleared only when the copy returns
                    // 0. A failed copy keeps the event, so the next checkAsrSdkVersion tries
                    // again. An empty or missing pool also returns 0 and clears the event.
                    if (ret == 0) {
                        LogUtil.i(TAG, "ota deleteFilesInDirectory otaFilePath:" + otaFilePath);
                        OtaServiceManager.getInstance().nofifyDeleteOtaFiles(otaFilePath);
                        resetCallbackData(context);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.i(TAG, "otaUpdate finish");
        }
    }

    /**
     * Empty strings match neither ota.revert nor ota.ready, so a cleared event is never acted on
     * again. apply writes asynchronously.
     */
    private void resetCallbackData(Context context) {
        LogUtil.i(TAG, "resetCallbackData start");
        if (context == null) {
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(OTA_EVENT_NAME, "");
        editor.putString(OTA_EVENT_PARAM, "");
        editor.apply();
    }

    /**
     * Version and event handling must come first, because it can empty or fill the update
     * directory, and setUsingResPath then chooses paths from what is on disk.
     */
    public void checkAllLatestResVer(Context context) {
        long startTime = System.currentTimeMillis();
        checkAsrSdkVersion(context);
        setUsingResPath(context, GlobalConfig.OTA_ALGO_MAP);
        long ednTime = System.currentTimeMillis();
        LogUtil.i(TAG, "checkAllLatestResVer finish elapsed time: " + (ednTime-startTime));
    }

    /**
     * A model file is copied from assets when missing, then compared with the asset by MD5. Any
     * failure during the compare, such as a missing asset, leaves isNeedReCopy true, so the copy
     * is made again. Entries with an empty model name are skipped.
     */
    public void checkFileAndMd5(Context context, Map<String, String> otaAlgoMap) {
        if (context == null || otaAlgoMap.size() == 0) {
            return;
        }
        long startTime = System.currentTimeMillis();
        for (String otaModelKey: otaAlgoMap.keySet()) {
            String modelName = otaAlgoMap.get(otaModelKey);
            if (TextUtils.isEmpty(modelName)) {
                continue;
            }

            File buildinResFile = new File(ConfigUtil.getOtaBuildInPath(), modelName);
            String buildInPath = buildinResFile.getAbsolutePath();
            // 拷贝内置默认模型
            if (!buildinResFile.exists()) {
                AssetUtil.copyFromAssets(context, true, modelName, buildInPath);
            }
            boolean isNeedReCopy = true;
            try {
                String md5BuildIn = MD5Util.getFileMD5String(buildinResFile);
                InputStream is = context.getResources().getAssets().open(modelName);
                String md5AssetFile = MD5Util.getInputStreamMD5String(is);
                isNeedReCopy = !md5BuildIn.equals(md5AssetFile);
                LogUtil.d(TAG, "checkFileAndMd5 otaModelKey: "+ otaModelKey + " isNeedReCopy: "
                        + isNeedReCopy + " md5BuildIn: " + md5BuildIn + ", md5AssetFile: " + md5AssetFile);
            } catch(Exception e) {
                LogUtil.e(TAG, "checkMd5 error: " + e.getMessage());
            }

            // MD5不一致时重新拷贝内置模型
            if (isNeedReCopy) {
                AssetUtil.copyFromAssets(context, true, modelName, buildInPath);
            }
        }
        long endTime = System.currentTimeMillis();
        LogUtil.d(TAG, "checkFileAndMd5 elapsed:" + (endTime - startTime));
    }

    /**
     * The choice is all or nothing. The update directory is used only if every listed model exists
     * there. With vad and aec updated but wak missing, all three fall back to built-in copies. A
     * built-in copy still missing after the asset copy falls back to the preset path.
     */
    synchronized private void setUsingResPath(Context context, Map<String, String> otaAlgoMap) {
        if (context == null || otaAlgoMap == null || otaAlgoMap.size() == 0) {
            return;
        }
        // 判断更新目录下面模型是否存在
        // 1. 更新目录下面模型不存在，切换到内置模型路径
        // 2. 更新目录下面模型存在，切换到更新路径下面模型
        boolean isUsingUpdate = true;
        for (String key: otaAlgoMap.keySet()) {
            String modelName = otaAlgoMap.get(key);
            File updateResFile = new File(ConfigUtil.getOtaUpdatePath(), modelName);
            if (!updateResFile.exists()) {
                isUsingUpdate = false;
                break;
            }
        }
        LogUtil.d(TAG, "checkLatestResVer isUsingUpdate: " + isUsingUpdate);
        for (String otaModelKey: otaAlgoMap.keySet()) {
            String modelName = otaAlgoMap.get(otaModelKey);
            File buildinResFile = new File(ConfigUtil.getOtaBuildInPath(), modelName);
            File updateResFile = new File(ConfigUtil.getOtaUpdatePath(), modelName);
            String usingPath = "";
            if (isUsingUpdate) {
                usingPath = updateResFile.getAbsolutePath();
            } else {
                String buildInPath = buildinResFile.getAbsolutePath();
                // 拷贝内置默认模型
                if (!buildinResFile.exists()) {
                    AssetUtil.copyFromAssets(context, true, modelName, buildInPath);
                }

                LogUtil.d(TAG, "checkLatestResVer buildinResFile.exists: " + buildinResFile.exists()
                        + ", usingPath: " + usingPath);
                if (!buildinResFile.exists()) {
                    usingPath = GlobalConfig.PRESET_ALGO_PATH_MAP.get(otaModelKey);
                } else {
                    usingPath = buildInPath;
                }
            }
            // Only vad, aec and wak are pushed to ConfigUtil; other keys reach only pathMap.
            switch (otaModelKey) {
                case "vad":
                    ConfigUtil.setVadOtaModelFile(usingPath);
                    break;
                case "aec":
                    ConfigUtil.setAecOtaModelFile(usingPath);
                    break;
                case "wak":
                    ConfigUtil.setWakeupOtaModelFile(usingPath);
                    break;
            }
            setAlgPath(otaModelKey, usingPath);
            Log.d(TAG, "checkLatestResVer key:" + otaModelKey +
                    ", name: " + modelName + ", usingPath: " + usingPath);
        }
    }

    /**
     * 检查SDK版本，版本变化时清理OTA目录，否则处理已保存的OTA事件
     * @param context
     * @return 版本是否发生变化
     */
    private boolean checkAsrSdkVersion(Context context) {
        if (context == null) {
            return false;
        }
        boolean ret = false;
        String sdkVersion = SpeechEventManager.getSdkVersionQA();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String oldVersion = sharedPref.getString(ASR_SDK_VERSION, "");
        LogUtil.d(TAG, "otaPrepare oldVersion = " + oldVersion + " curVersion = " + sdkVersion);
        // Any difference from the stored version, including the first run when none is stored,
        // clears both directories and the pool module directory. Because initOta already ran
        // checkFileAndMd5, setUsingResPath then finds no files and copies the built-in models from
        // assets again.
        if (!sdkVersion.equals(oldVersion)) {
            deleteFilesInDirectory(new File(ConfigUtil.getOtaUpdatePath()));
            deleteFilesInDirectory(new File(ConfigUtil.getOtaBuildInPath()));
            String otaRootPath = "";
            // The root is joined with the module name: "/data/ota" gives "/data/ota/speech-asr",
            // "/data/ota/" adds no slash, and an empty root gives "speech-asr".
            if (ConfigUtil.getOtaRootPath().endsWith("/") || ConfigUtil.getOtaRootPath().length() == 0) {
                otaRootPath = ConfigUtil.getOtaRootPath();
            } else {
                otaRootPath = ConfigUtil.getOtaRootPath() + "/";
            }
            otaRootPath += "speech-asr";
            OtaServiceManager.getInstance().nofifyDeleteOtaFiles(otaRootPath);

            // Stores the new version so this clean-up runs once per version, and clears events
            // saved under the old version.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(ASR_SDK_VERSION, sdkVersion);
            editor.apply();
            // 同时清空回调数据
            resetCallbackData(context);

            ret = true;
        } else  {
            String name = sharedPref.getString(OTA_EVENT_NAME, "");
            LogUtil.d(TAG, "checkVersion name = " + name);
            // Any other stored name goes to otaUpdate, which ignores everything except ota.ready.
            if ("ota.revert".equals(name)) {
                otaRevert(context);
            } else {
                otaUpdate(context);
            }

            ret = false;
        }
        return ret;
    }

    /**
     * OTA events are saved to preferences and handed to the app's OtaEventCallback here; they are
     * acted on at the next checkAsrSdkVersion, which normally runs in initOta. Events arriving
     * before mContext is set are dropped.
     */
    private IOTAEventListener mOtaInnerListener = new IOTAEventListener() {
        @Override
        public void onEvent(String name, String params) {
            LogUtil.i(TAG, "ota onEvent name: " + name +
                    ", params: " + params + ", mContext: " + mContext);
            if (mContext == null) {
                return;
            }
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(OTA_EVENT_NAME, name);
            editor.putString(OTA_EVENT_PARAM, params);
            editor.apply();
            // The app callback runs after the event is queued for storage, so the app is told
            // about it even though it is acted on only later.
            if (mOtaOuterListener != null) {
                mOtaOuterListener.onEvent(name, params);
            }
        }
    };

    /**
     * Only pathMap changes here; ConfigUtil model files keep their values. Empty paths are skipped
     * so they cannot blank an entry.
     */
    public void updateOtaInfo(Map<String, String> algoMap) {
        if (algoMap == null || algoMap.
                size() == 0) {
            return;
        }
        LogUtil.d(TAG, "updateOtaInfo algResMap=" + algoMap.toString());
        for (String otaModelKey: algoMap.keySet()) {
            String otaModelPath = algoMap.get(otaModelKey);
            if (TextUtils.isEmpty(otaModelPath)) {
                continue;
            }
            setAlgPath(otaModelKey, otaModelPath);
        }
    }

    private void innerSetModuleInfo(final Map<String, String> moduleMap) {
        OtaServiceManager.getInstance().setModuleInfo(moduleMap);
    }

    /**
     * Gated on isEnableAlgOta, unlike innerSetModuleInfo, which initOta uses.
     */
    public void setModuleInfo(final Map<String, String> moduleMap) {
        if (!ConfigUtil.isEnableAlgOta()) {
            return;
        }
        OtaServiceManager.getInstance().setModuleInfo(moduleMap);
    }

    public void startOtaRequest() {
        if (!ConfigUtil.isEnableAlgOta()) {
            return;
        }
        OtaServiceManager.getInstance().startRequest();
    }

    public int stopOta() {
        return OtaServiceManager.getInstance().stopOta();
    }

    /**
     * Exceptions from the service are logged and not rethrown.
     */
    public void setExternal(String key, String value) {
        try {
            OtaServiceManager.getInstance().setExternal(key, value);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }
    }

    public void setLogLevel(int level) {
        OtaServiceManager.getInstance().setLogLevel(level);
    }

    /**
     * Non-positive values are ignored; initOta has already replaced them with 360.
     */
    public void setRequestTimer(int interval) {
        LogUtil.d(TAG, "current interval: " + interval);
        if (interval <= 0) {
            return;
        }
        OtaServiceManager.getInstance().setRequestTimer(interval);
    }

    public void setAlgType(String key, String value) {
        OtaServiceManager.getInstance().setAlgType(key, value);
    }

    public void checkLocalOtaStatus() {
        if (!ConfigUtil.isEnableAlgOta()) {
            return;
        }
        OtaServiceManager.getInstance().checkLocalOTAStatus();
    }

    public void cancelDownloader() {
        if (!ConfigUtil.isEnableAlgOta()) {
            return;
        }
        OtaServiceManager.getInstance().cancelDownloader();
    }

    public void setErrorCode(int errorCode) {
        if (!ConfigUtil.isEnableAlgOta()) {
            return;
        }
        OtaServiceManager.getInstance().setErrorCode(errorCode);
    }

    public void setTurbonetEngine(Object vEngine) {
        OtaServiceManager.getInstance().setTurbonetEngine(vEngine);
    }

    /**
     * Calls the service directly, so it does not pass through setErrorCode's isEnableAlgOta gate.
     * The accepted modes 4 to 7 are exactly the values with bit 4 set.
     */
    public void otaSetAecError() {
        int otaMode = ConfigUtil.getOtaMode();
        if (otaMode == 4 || otaMode == 5 || otaMode == 6 || otaMode == 7) {
            OtaServiceManager.getInstance().setErrorCode(10044);
        }
    }

    /**
     * Routed through setErrorCode, so nothing is reported when algorithm OTA is disabled. Both
     * checks are independent, and each needs its own mode test and exact id/code pair.
     */
    public void otaSetWakVadErrorCode(int componentId, int errorCode) {
        if (enableOtaWak()) {
            if (componentId == 38 && errorCode == 6) {
                setErrorCode(10046);
            }
        }

        if (enableOtaVad()) {
            if (componentId == 20 && errorCode == 1) {
                setErrorCode(10042);
            }
        }
    }

    /**
     * True for modes 1, 3, 5 and 7, the values with bit 1 set.
     */
    private boolean enableOtaWak() {
        boolean enable = false;
        int otaMode = ConfigUtil.getOtaMode();
        if (otaMode == 1 || otaMode == 5 || otaMode == 3 || otaMode == 7) {
            enable = true;
        }
        return enable;
    }

    /**
     * True for modes 2, 3, 6 and 7, the values with bit 2 set.
     */
    private boolean enableOtaVad() {
        boolean enable = false;
        int otaMode = ConfigUtil.getOtaMode();
        if (otaMode == 2 || otaMode == 6 || otaMode == 3 || otaMode == 7) {
            enable = true;
        }
        return enable;
    }

    /**
     * An empty resPath falls back to the path in pathMap. A key missing there gives null, which
     * getVersion turns into an empty string.
     */
    public String getDatFileVersion(String algorithmName, String resPath) {
        LogUtil.v(TAG, "getDatFileVersion name = "
                + algorithmName + ", path = " + resPath);
        String version = getVersion(algorithmName,
                resPath.isEmpty() ? pathMap.get(algorithmName) : resPath);
        return version;
    }

    private void setAlgPath(String alg, String path) {
        pathMap.put(alg, path);
    }

    /**
     * Returns an empty string for an empty path, an unknown scheme, any read error, or an
     * algorithm name it does not recognize.
     */
    public String getVersion(String algorithmName, String resPath) {
        LogUtil.v(TAG, "getVersion name = "
                + algorithmName + ", path = " + resPath);
        String version = "";
        if (TextUtils.isEmpty(resPath)) {
            return version;
        }
        InputStream in = null;
        try {
            byte[] item = new byte[mMaxModelBufSize];
            Pattern regex = Pattern.compile("(.*?)://(.*)");
            Matcher regexMatcher = regex.matcher(resPath);
            String file = null;
            if (regexMatcher.find()) {
                String schema = regexMatcher.group(1);
                file = regexMatcher.group(2);
                LogUtil.v(TAG, "getVersion file = " + file);
                if (schema.equalsIgnoreCase("file")) {
                    in = new FileInputStream(file);
                } else if (schema.equalsIgnoreCase("asset")
                        || schema.equalsIgnoreCase("assets")) {
                    // Android Asset resource
                    String sl = file.startsWith("/") ? "" : "/";
                    in = this.getClass().getResourceAsStream("/assets" + sl + file);
                } else if (schema.equalsIgnoreCase("res")) {
                    // resource from JAR
                    in = this.getClass().getResourceAsStream(file);
                }
                // An unrecognized scheme or an absent resource leaves in null; throwing here
                // routes it to the catch, which returns an empty version.
                if (null == in) {
                    throw new IOException("bad data source");
                }
            } else {
                // When no scheme given, we assume the caller gives a absolute path
                in = new FileInputStream(resPath);
            }

            // One read of at most 100 bytes; bytes beyond what it returns stay zero in item.
            in.read(item, 0, mMaxModelBufSize);
            char[] cStr = CFun.getChars(item);

            StringBuffer sb = new StringBuffer();
            int t;
            // The version is taken from the text between the third and fourth spaces. Characters
            // after the fourth space are not appended, and the first non-printable character
            // (outside 32..126) after the third space stops the scan. For example, "A B C 1.2.3
            // X\0" gives "1.2.3".
            if (algorithmName.equals("aks") ||
                    algorithmName.equals("vad") ||
                    algorithmName.equals("aec") ||
                    algorithmName.equals("wak")) {
                // 版本号为第三个空格之后的可打印字符
                int i = 0;
                for (int index = 0; index < cStr.length; index++) {
                    t = cStr[index];
                    if (i >= 3 && (t < 32 || t > 126)) {
                        break;
                    }
                    if (i == 3 && cStr[index] != 32) {
                        sb.append(cStr[index]);
                    }
                    if (cStr[index] == 32) {
                        i++;
                    }
                }
            } else if (algorithmName.equals("nnns") ||
                    algorithmName.equals("offline_asr")) {
                // The version is the run of printable non-space characters from the start, so
                // "v1.0 abc" gives "v1.0".
                for (char c : cStr) {
                    t = c;
                    if (t < 33 || t > 126) {
                        break;
                    }
                    sb.append(c);
                }
            }
            version = sb.toString();
            LogUtil.v(TAG, "getVersion algorithm name: "
                    + algorithmName + " , version: " + version);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.printVoiceLog(TAG, e);
                }
            }
        }
        return version;
    }

    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {

    }

    /**
     * Null listeners and ones already present are not added.
     */
    @Override
    public void registerListener(IOTAEventListener listener) {
        LogUtil.i(TAG, "registering listener: " + listener);
        if (listener != null) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
                LogUtil.i(TAG, "registered add listener: " + listener);
            }
        }
    }

    @Override
    public void unregisterListener(IOTAEventListener listener) {
        LogUtil.i(TAG, "unregisterListener listener: " + listener);
        if (listener != null) {
            if (mListeners.contains(listener)) {
                mListeners.remove(listener);
                LogUtil.i(TAG, "unregisterListener remove listener: " + listener);
            }
        }
    }

    /**
     * Copies only regular files at the top level of src_dir. dst_dir must end with a separator
     * because names are appended directly. It returns -1 if the destination cannot be created and
     * -2 on any copy error, which also skips the remaining files; files copied before the error
     * stay in place.
     */
    private int copyFromModelPool(boolean cover, String src_dir, String dst_dir) {
        LogUtil.d(TAG, "ota copyFromModelPool srcDir=" + src_dir + ", dstDir=" + dst_dir);
        int ret = 0;
        File tmp_dir = new File(dst_dir);
        if(!tmp_dir.exists()) {
            if(!tmp_dir.mkdirs()) {
                return -1;
            }
            tmp_dir.setReadable(true, false);
            tmp_dir.setWritable(true, true);
            tmp_dir.setExecutable(true, false);
        }

        FileInputStream is = null;
        FileOutputStream os = null;
        File[] files = new File(src_dir).listFiles();
        // An empty source only logs; listFiles returns null when src_dir is missing or not a
        // directory, which copies nothing either.
        if (files == null || files.length < 1) {
            LogUtil.d(TAG, "ota copyFromModelPool srcDir:" + src_dir + " have no file");
            return ret;
        }
        try {
            for (File file : files) {
                if (file.isFile()) {
                    String output = dst_dir + file.getName();
                    LogUtil.d(TAG, "copyFromModelPool destModelPath = " + output + ", isFile: " + file.isFile());
                    File f = new File(output);
                    // With cover true every file is overwritten; with false, existing targets are
                    // kept.
                    if(cover || !f.exists()) {
                        is = new FileInputStream(file);
                        os = new FileOutputStream(output);
                        byte[] buffer = new byte[1024];
                        int size = 0;
                        // read returns -1 at end of stream, which ends the loop; each chunk is
                        // written with the size actually read.
                        while ((size = is.read(buffer, 0, 1024)) >= 0) {
                            os.write(buffer, 0, size);
                        }
                        os.close();
                        os = null;
                        is.close();
                        is = null;
                        // Copied files get the same permissions as created directories: readable
                        // and executable by everyone, writable by the owner only.
                        File of = new File(output);
                        of.setReadable(true, false);
                        of.setWritable(true, true);
                        of.setExecutable(true, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
            ret = -2;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.printVoiceLog(TAG, e);
                }
            }
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.printVoiceLog(TAG, e);
            }
        }
        return ret;
    }

    /**
     * Returns an empty string, never null, for an unknown key.
     */
    public String getAlgPath(String algName) {
        String pathStr = pathMap.get(algName);
        if(pathStr == null) {
            return "";
        } else {
            return pathStr;
        }
    }

    /**
     * True only when the flag equals 1.
     */
    public boolean isSilentUpdate() {
        return (mSilentUpdate == 1);
    }

    public String getOtaFilePath() {
        return otaFilePath;
    }

    public boolean isModelReady() {
        return modelReady;
    }

    /**
     * Reports versions for every algorithm currently recorded in pathMap.
     */
    public String getAllAlgVersion() {
        return getAllAlgVersion(pathMap);
    }

    /**
     * Output is "key: version; " for each key, for example "vad: 1.2.3; wak: ; ", and an empty
     * string for a null or empty map.
     */
    public String getAllAlgVersion(Map<String, String> algResPathMap) {
        if (algResPathMap == null || algResPathMap.size() == 0) {
            return "";
        }
        StringBuilder verInfo = new StringBuilder();
        for (String algKey : algResPathMap.keySet()) {
            // Keys come from the argument, while the path read for each key is the one pathMap
            // holds.
            String version = getVersion(algKey, pathMap.get(algKey));
            verInfo.append(algKey).append(": ").append(version).append("; ");
        }
        String verRetInfo = verInfo.toString();
        LogUtil.i(TAG, "getAllAlgVersion: " + verRetInfo);
        return verRetInfo;
    }
}
