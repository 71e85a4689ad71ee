// Stand-in for the OTA engine library's (com.baidu.algota) service manager. It reaches no OTA
// server: it keeps the settings it is given and answers from the local model pool, a folder
// "model_pool" under the "ota_root" parameter; models placed there are reported ready.
package com.baidu.algota;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaServiceManager {

    private static final OtaServiceManager INSTANCE = new OtaServiceManager();

    private final Map<String, String> mSettings = new HashMap<String, String>();
    private IOTAEventListener mListener;
    private File mModelPool;
    private int mErrorCode;
    private Object mTurbonetEngine;

    public static OtaServiceManager getInstance() {
        return INSTANCE;
    }

    /** Fails without an "ota_root" parameter; creates the model pool under it. */
    public synchronized boolean initOtaSdk(Context context, JSONObject params, IOTAEventListener listener,
                                           IOTAEventEngine engine) {
        String root = params == null ? "" : params.optString("ota_root");
        if (context == null || root.isEmpty()) {
            return false;
        }
        mModelPool = new File(root, "model_pool");
        mListener = listener;
        return mModelPool.isDirectory() || mModelPool.mkdirs();
    }

    public synchronized String getModelPoolPath() {
        return mModelPool == null ? "" : mModelPool.getAbsolutePath();
    }

    /** Deletes the files in the given folder of the pool. */
    public void nofifyDeleteOtaFiles(String dir) {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public synchronized void setModuleInfo(Map<String, String> moduleInfo) {
        mSettings.putAll(moduleInfo);
    }

    /** Without a server, a request looks at the local model pool. */
    public void startRequest() {
        checkLocalOTAStatus();
    }

    public int stopOta() {
        return 0;
    }

    public synchronized void setExternal(String key, String value) {
        mSettings.put(key, value);
    }

    public synchronized void setLogLevel(int level) {
        mSettings.put("log_level", String.valueOf(level));
    }

    public synchronized void setRequestTimer(int interval) {
        mSettings.put("ota_request_interval", String.valueOf(interval));
    }

    public synchronized void setAlgType(String key, String value) {
        mSettings.put(key, value);
    }

    /** Reports "ota.ready" with the pool's path when the pool holds model files. */
    public void checkLocalOTAStatus() {
        IOTAEventListener listener;
        String pool;
        synchronized (this) {
            listener = mListener;
            pool = getModelPoolPath();
        }
        File[] files = new File(pool).listFiles();
        if (listener == null || files == null || files.length == 0) {
            return;
        }
        try {
            listener.onEvent("ota.ready", new JSONObject().put("ota_file_path", pool).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cancelDownloader() {
    }

    public synchronized void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public synchronized void setTurbonetEngine(Object engine) {
        mTurbonetEngine = engine;
    }
}
