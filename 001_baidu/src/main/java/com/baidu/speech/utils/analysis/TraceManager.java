/*
 * Singleton front end to a native trace recorder. setParams stores a file-size limit and a report
 * interval, and enableTrace either hands them, with a directory and the app package name, to the
 * native init or tears tracing down. TTS trace JSON and the upload switch are passed straight
 * through to native calls. The parameters are read only when tracing is initialized, so setParams
 * must run before enableTrace(true) for new values to apply.
 */
package com.baidu.speech.utils.analysis;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.SpeechEventManager;

public class TraceManager {
    public static final String TAG = TraceManager.class.getSimpleName();
    private int mMaxFileSize = 10485760;
    private int mIntervalTime = 1000 * 60 * 2;
    private TraceManager() {
    }

    private static class Holder {
        private static final TraceManager instance = new TraceManager();
    }

    public static TraceManager getInstance() {
        return Holder.instance;
    }

    /**
     * @param maxFileSize trace文件最大大小，默认10M，单位字节
     * @param intervalTime  trace上报间隔时间，默认2分钟，单位毫秒
     */
    public void setParams(int maxFileSize, int intervalTime) {
        // Non-positive values are ignored, so setParams(0, 5000) keeps the current size limit and
        // changes only the interval.
        if (maxFileSize > 0) {
            mMaxFileSize = maxFileSize;
        }
        if (intervalTime > 0) {
            mIntervalTime = intervalTime;
        }
    }

    public void enableTrace(boolean enable, String dirPath) {
        if (enable) {
            init(dirPath);
        } else {
            uninitTrace();
        }
    }

    private void init(String dirPath) {
        // Reads the size and interval fields as they are at this moment and always passes true as
        // the enable flag. SpeechEventManager.sAppContext must already be set, since its package
        // name is read here. The native return code is only logged, not returned.
        int ret = initTrace(dirPath, mMaxFileSize, mIntervalTime, true, SpeechEventManager.sAppContext.getPackageName());
        Log.i(TAG, "init dirPath:" + dirPath + ", maxFileSize:" + mMaxFileSize
                    + ", intervalTime:" + mIntervalTime + ", ret:" + ret);
    }

    public int writeTtsTraceJson(String json) {
        // Null or empty JSON is rejected with -1 without calling native code; otherwise the native
        // result is returned unchanged.
        if (TextUtils.isEmpty(json)) {
            return -1;
        }
        return writeTtsTraceRecord(json);
    }
    public void update(boolean uploadSwitch) {
        updateTrace(uploadSwitch);
    }

    private native int initTrace(String dirPath, int maxFileSize, int intervalTime, boolean enable, String packageName);

    /**
     * 反初始化操作
     */
    private native void uninitTrace();

    /**
     * @param uploadSwitch: 是否发送信号量
     */
    private native void updateTrace(boolean uploadSwitch);

    private native int writeTtsTraceRecord(String json);
}
