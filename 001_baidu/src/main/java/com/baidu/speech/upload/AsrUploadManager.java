/*
 * Records microphone audio for recognition sessions and uploads it, gated by a server switch and a
 * daily upload quota. Callers report each session's ready, end and exit events, keyed by its sn.
 * Those callbacks store mic packet indexes in a shared map and post messages to a private
 * HandlerThread, where WorkHandler drives the AudioUploader. init() must run first, because the
 * event methods return early until it sets hasInit, and init() also posts the switch request whose
 * reply turns uploading on. Upload results return through onHttpCallback, which saves a per-day
 * success count in preferences and empties the map.
 */
package com.baidu.speech.upload;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.audio.BaseMicInputStream;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.DateUtil;
import com.baidu.speech.utils.FileUtil;
import com.baidu.speech.utils.JsonUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.NumUtil;
import com.baidu.speech.utils.PreferenceSetting;
import com.baidu.speech.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IHttpCallback so that the AudioUploader it owns reports switch and upload replies
 * back to onHttpCallback.
 */
public final class AsrUploadManager implements IHttpCallback {

    private static final String TAG = AsrUploadManager.class.getSimpleName();

    /**
     * Message codes that the public event methods post to workHandler.
     */
    public static final int TYPE_ASR_READY_TRIGGERED = 30010;
    public static final int TYPE_ASR_END_TRIGGERED = 30020;
    public static final int TYPE_ASR_EXIT_TRIGGERED = 30030;
    public static final int TYPE_REQUEST_SWITCH = 30040;
    public static final int TYPE_UPLOAD_RETRY = 30050;

    /**
     * Stays off until a switch reply carries a nonzero sw_multi_hq_audio value, so no session is
     * recorded before then.
     */
    private boolean mSupportUpload = false;
    /**
     * Daily cap on successful uploads; a switch reply may replace it through max_upload_times.
     */
    private int mMaxUploadTimes = 5;
    /**
     * Counts successful uploads made on mUploadedDate; init restores it from preferences and
     * isNeedUpload sets it back to 0 when the date changes.
     */
    private int mUploadedTimes = 0;
    private String mUploadedDate;
    private Context mContext = null;
    private long collectionInterval = 1000L;

    /**
     * Preference key whose value is JSON such as {"date": today, "times": 3}, which lets the daily
     * count survive a restart.
     */
    public static final String KEY_LATEST_UPLOAD_INFO = "latest_upload_info";

    /**
     * Sessions keyed by asr sn; created in init, set to null in release, and emptied after each
     * exit upload and after each upload result.
     */
    private Map<String, AudioInfo> audioInfoMap;
    private long lastWakeupTime = 0L;
    private boolean hasInit = false;
    /**
     * Created once in the constructor and kept across release and init; its HTTP results come back
     * to this object.
     */
    private AudioUploader uploader = null;

    /**
     * Handler thread
     */
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper, so every switch request and upload runs on that one thread
     * in posting order.
     */
    private Handler workHandler = null;


    private int mPid;
    private String mCuid;

    /**
     * Holder idiom: the instance is built on the first getInstance() call, and JVM class
     * initialisation makes that happen once.
     */
    private static class SingletonHolder {
        private static final AsrUploadManager INSTANCE = new AsrUploadManager();
    }

    public static AsrUploadManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AsrUploadManager() {
        uploader = new AudioUploader(this);
    }

    /**
     * Does nothing on a second call before release(), or when context is null. hasInit is set
     * before requestSwitch() because that method returns early while hasInit is false. A null
     * params or extParam map throws NullPointerException at the get calls.
     */
    public synchronized void init(Context context, Map<String, String> params, Map<String, String> extParam) {
        if (hasInit || context == null) {
            return;
        }
        mContext = context;

        // A new thread is made on each init, since release() quits the previous one and a Java
        // thread cannot be started twice.
        handlerThread = new HandlerThread("sdk_up_audio");
        if (!handlerThread.isAlive()) {
            handlerThread.start();
            workHandler = new WorkHandler(handlerThread.getLooper());
        }
        audioInfoMap = new ConcurrentHashMap<>();

        mPid = NumUtil.safeToInt(params.get("pid"));
        mCuid = extParam.get("device_id");
        hasInit = true;
        requestSwitch();
        // Read after hasInit is set; a stored count from an earlier day counts as 0.
        mUploadedTimes = getTodayUploadTimes();
        mUploadedDate = DateUtil.getTodayDate();
        LogUtil.d(TAG, "init mPid: " + mPid + ", mCuid: " + mCuid + ", mContext: " + mContext + ", mUploadedTimes: " + mUploadedTimes);
    }

    /**
     * Parses the persisted JSON; an empty or malformed value fails to parse, the catch logs it,
     * and 0 is returned.
     */
    private int getTodayUploadTimes() {
        int ret = 0;
        String uploadedInfo = PreferenceSetting.getString(mContext, KEY_LATEST_UPLOAD_INFO, "");
        LogUtil.d(TAG, "getTodayUploadTimes uploadedInfo: " + uploadedInfo);
        try {
            JSONObject jsonObject = new JSONObject(uploadedInfo);
            String date = jsonObject.optString("date");
            int times = jsonObject.optInt("times");
            // Example: a stored times of 3 with yesterday's date gives 0, and with today's date it
            // gives 3.
            if (DateUtil.getTodayDate().equals(date)) {
                ret = times;
            } else {
                ret = 0;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getTodayUploadTimes error: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Quits the thread, dropping its pending messages (init() starts a new one); clearQueue runs
     * after audioInfoMap is nulled, so its null check skips the clear.
     */
    public synchronized void release() {
        if (!hasInit) {
            return;
        }

        handlerThread.quit();
        handlerThread = null;
        workHandler = null;
        audioInfoMap = null;
        hasInit = false;
        clearQueue();
    }

    /**
     * Drops the recorded sessions and every queued message, so pending end or exit work for them
     * never runs; the thread and hasInit stay as they are.
     */
    public void reset() {
        clearQueue();
        if (workHandler != null) {
            LogUtil.d(TAG, "reset, isAlive: " + handlerThread.isAlive() + ", hasMessages: " + workHandler.hasMessages(TYPE_ASR_END_TRIGGERED));
            workHandler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Starts a session by storing the mic packet index at this moment as startPkg. A second ready
     * for the same sn is logged and then replaces the old entry.
     */
    public void onAsrReady(String sn) {
        boolean isNeedUpload = isNeedUpload();
        LogUtil.d(TAG, "onAsrReady, sn: " + sn + ", mSupportUpload: " + mSupportUpload +
                ", isNeedUpload: " + isNeedUpload + ", hasInit: " + hasInit);
        if (!hasInit || !isNeedUpload) {
            return;
        }
        AudioInfo info = audioInfoMap.get(sn);
        if (info != null) {
            LogUtil.e(TAG, "onAsrReady info is not null sn: " + sn);
        }
        info = new AudioInfo();
        info.asrSn = sn;
        info.startPkg = BaseMicInputStream.getPkgIndex();
        audioInfoMap.put(sn, info);
        // The worker cancels any upload in progress on this message, so a new session stops the
        // previous transfer.
        Message msg = workHandler.obtainMessage(TYPE_ASR_READY_TRIGGERED);
        workHandler.sendMessage(msg);
    }

    /**
     * Closes a session only once: if endPkg is already set, or the current index is 0 or less, it
     * returns without change.
     */
    public void onAsrEnd(String sn) {
        boolean isNeedUpload = isNeedUpload();
        LogUtil.d(TAG, "onAsrEnd, sn: " + sn + ", mSupportUpload: " + mSupportUpload +
                ", isNeedUpload: " + isNeedUpload + ", hasInit: " + hasInit);
        if (!hasInit || !isNeedUpload) {
            return;
        }
        AudioInfo info = audioInfoMap.get(sn);
        if (info == null) {
            return;
        }
        long curPkgIndex = BaseMicInputStream.getPkgIndex();
        LogUtil.d(TAG, "onAsrEnd info.endPkg: " + info.endPkg + ", curPkgIndex: " + curPkgIndex);
        if (info.endPkg > 0) {
            return;
        }
        if (curPkgIndex <= 0) {
            return;
        }
        info.endPkg = curPkgIndex;
        long pkgLen = info.endPkg - info.startPkg;
        // 2500 * 3 / 4 is 1875 in integer arithmetic. Example: start 100 and end 2000 give 1900
        // packets, which is over the limit, so the entry stays in the map without audio and the
        // exit upload skips it.
        if (pkgLen > 2500 * 3 / 4) {
            LogUtil.e(TAG, "onAsrEnd start: " + info.startPkg + ", end: " + info.endPkg + ", pkgLen: " + pkgLen);
            return;
        }
        // Copied now, while asr.end is handled: the microphone may close before the worker runs,
        // and the ring is zeroed when the recording ends.
        info.audioData = BaseMicInputStream.readRecordBuffer(info.startPkg, info.endPkg);
        Message msg = workHandler.obtainMessage(TYPE_ASR_END_TRIGGERED);
        msg.obj = sn;
        workHandler.sendMessage(msg);
    }

    /**
     * When uploading is off or the quota is used up, the recorded sessions are dropped at once
     * instead of being uploaded.
     */
    public void onAsrExit(String sn) {
        boolean isNeedUpload = isNeedUpload();
        LogUtil.d(TAG, "onAsrExit, sn: " + sn + ", mSupportUpload: " + mSupportUpload +
                ", isNeedUpload: " + isNeedUpload + ", hasInit: " + hasInit);
        if (!hasInit || !isNeedUpload) {
            LogUtil.d(TAG, "onAsrExit, manager uninit!");
            clearQueue();
            return;
        }
        // If onAsrEnd ran first, its END message is handled before this one, so the entry's
        // extInfo is set before the upload loop reads it.
        Message msg = workHandler.obtainMessage(TYPE_ASR_EXIT_TRIGGERED);
        msg.obj = sn;
        workHandler.sendMessage(msg);
    }

    public void onUploadRetry() {
        if (!hasInit) {
            LogUtil.d(TAG, "onUploadRetry, manager uninit!");
            return;
        }

        if (!isNeedUpload()) {
            return;
        }

        LogUtil.d(TAG, "onUploadRetry");
        Message msg = workHandler.obtainMessage(TYPE_UPLOAD_RETRY);
        workHandler.sendMessage(msg);
    }

    /**
     * Posts {"pid":…,"cuid":…} as a string; the worker sends it, and the reply arrives in
     * onHttpCallback under AudioUploader.TYPE_REQUEST_SWITCH.
     */
    public void requestSwitch() {
        if (!hasInit) {
            LogUtil.d(TAG, "requestSwitch, manager uninit!");
            return;
        }
        LogUtil.d(TAG, "requestSwitch, sn: " + mPid + ", cuid: " + mCuid);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pid", mPid);
        params.put("cuid", mCuid);
        JSONObject json = new JSONObject(params);
        Message msg = workHandler.obtainMessage(TYPE_REQUEST_SWITCH);
        msg.obj = json.toString();
        workHandler.sendMessage(msg);
    }

    /**
     * Runs on handlerThread; every uploader call in this class outside the constructor goes
     * through here, one message at a time.
     */
    private class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TYPE_ASR_READY_TRIGGERED: {
                    LogUtil.i(TAG, "TYPE_ASR_READY_TRIGGERED");
                    if (uploader != null) {
                        uploader.cancel();
                    }
                }
                break;

                case TYPE_ASR_END_TRIGGERED: {
                    int size = audioInfoMap.size();
                    LogUtil.i(TAG, "TYPE_ASR_FINISH_TRIGGERED audio item size: " + size);
                    String sn = (String) msg.obj;
                    AudioInfo info = audioInfoMap.get(sn);
                    if (info == null) {
                        break;
                    }
                    // Device info and enqueue time are stamped on the worker thread; the audio
                    // bytes were already copied in onAsrEnd.
                    addExtInfo(info);
                    info.enqueueTime = System.currentTimeMillis();
                    long startPkg = info.startPkg;
                    long endPkg = info.endPkg;
                    LogUtil.i(TAG, "get audio start: " + startPkg + ", end: " + endPkg + ", len:" + (endPkg - startPkg));
                    // Only writes a debug copy; the upload itself waits for the exit message.
                    saveAudioData(info.audioData, info);
                }
                break;

                case TYPE_ASR_EXIT_TRIGGERED: {
                    LogUtil.d(TAG, "TYPE_ASR_EXIT_TRIGGERED, start upload size: " + audioInfoMap.size());
                    // Every queued session with audio is uploaded, then the whole map is cleared,
                    // so audio is sent at most once per exit. The map is held here, as a release()
                    // during an upload nulls the field.
                    Map<String, AudioInfo> map = audioInfoMap;
                    for (String snItem : map.keySet()) {
                        AudioInfo item = map.get(snItem);
                        if (item == null) {
                            continue;
                        }
                        if (item.audioData != null && item.audioData.length > 0) {
                            uploadAudio(item, mPid, mCuid);
                        }
                    }
                    clearQueue();
                }
                break;

                case TYPE_REQUEST_SWITCH: {
                    String params = (String) msg.obj;
                    // The JSON string built by requestSwitch() is passed on unchanged.
                    uploader.requestSwitch(params);
                }
                break;
            }
        }
    }

    /**
     * Builds a body with pid, cuid, sn, a fixed type, the packet range and ext_info, then hands it
     * to the uploader with the raw audio. A JSONException from put is logged, and that session is
     * not sent.
     */
    private void uploadAudio(AudioInfo info, int pid, String cuid) {
        if (info == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pid", pid);
            jsonObject.put("cuid", cuid);
            jsonObject.put("sn", info.asrSn);
            jsonObject.put("type", "audio_map_wak_2500");
            JSONObject jsonAudio = new JSONObject();
            jsonAudio.put("asr_sn", info.asrSn);
            jsonAudio.put("start_pkg", info.startPkg);
            jsonAudio.put("end_pkg", info.endPkg);
            jsonAudio.put("ext_info", info.extInfo);
            jsonObject.put("audio_info", jsonAudio);
            uploader.postAudio(info.asrSn, jsonObject, info.audioData);

        } catch (Exception e) {
            LogUtil.e(TAG, "uploadAudio error: " + e.getMessage());
        }
    }

    /**
     * Stored as a JSON string, so uploadAudio embeds it as a string value inside audio_info rather
     * than as a nested object.
     */
    private void addExtInfo(AudioInfo info) {
        if (info == null) {
            return;
        }
        JSONObject json = new JSONObject();
        JsonUtil.safePut(json, "android_api", android.os.Build.VERSION.SDK_INT);
        // android系统版本号
        JsonUtil.safePut(json, "brand", android.os.Build.BRAND);
        // 设备品牌
        JsonUtil.safePut(json, "model", android.os.Build.MODEL);
        // 设备类型
        JsonUtil.safePut(json, "audio_source", BaseMicInputStream.getUsingAudioSource());
        // 录音模式
        info.extInfo = json.toString();
    }

    @Override
    public void onHttpCallback(int type, int responseCode, String response) {
        LogUtil.d(TAG, "onHttpCallback, type:" + type + ", errorCode:" + responseCode + ", response:" + response);
        switch (type) {
            // switch request result
            case AudioUploader.TYPE_REQUEST_SWITCH: {
                try {
                    // A non-200 reply leaves both the switch and the cap as they were.
                    if (responseCode == 200) {
                        JSONObject jsonRes = new JSONObject(response);
                        JSONArray jsonSwitch = jsonRes.optJSONArray("switch");
                        for (int i = 0; jsonSwitch != null && i < jsonSwitch.length(); i++) {
                            JSONObject jsonSwitchItem = jsonSwitch.optJSONObject(i);
                            if (jsonSwitchItem == null) {
                                continue;
                            }
                            String switchType = jsonSwitchItem.optString("type");
                            if ("sw_multi_hq_audio".equals(switchType)) {
                                int switchValue = jsonSwitchItem.optInt("value");
                                mSupportUpload = (switchValue != 0) ? true : false;
                                // When max_upload_times is missing, the current cap is kept.
                                mMaxUploadTimes = jsonSwitchItem.optInt("max_upload_times", mMaxUploadTimes);
                                LogUtil.d(TAG, "update switch:" + mSupportUpload + ", times:" + mMaxUploadTimes);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "TYPE_REQUEST_SWITCH error: " + e.getMessage());
                }
                break;
            }

            // audio upload result
            case AudioUploader.TYPE_REQUEST_DATA: {
                // Only a 200 counts against the quota; the count is saved with today's date so
                // that getTodayUploadTimes can restore it.
                if (responseCode == 200) {
                    mUploadedTimes++;
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("date", DateUtil.getTodayDate());
                        jsonObject.put("times", mUploadedTimes);
                        PreferenceSetting.setString(mContext, KEY_LATEST_UPLOAD_INFO, jsonObject.toString());
                    } catch (Exception e) {
                        LogUtil.e(TAG, "TYPE_REQUEST_DATA error: " + e.getMessage());
                    }
                }
                // Runs on failures too, so a failed upload is not tried again from the map.
                clearQueue();
                break;
            }
        }
    }

    /**
     * Null-checked because release() sets the map to null and onAsrExit calls this before init.
     */
    private void clearQueue() {
        LogUtil.i(TAG, "clearQueue wakeupInfoQueue: " + audioInfoMap + ", switch: " + mSupportUpload);
        if (audioInfoMap != null) {
            audioInfoMap.clear();
        }
    }

    /**
     * Example: with the default cap of 5, after four uploads today this returns true, and the
     * fifth success makes it false until the date changes.
     */
    private boolean isNeedUpload() {
        // A new day starts the count again, also in a process that keeps running past midnight.
        if (!DateUtil.getTodayDate().equals(mUploadedDate)) {
            mUploadedDate = DateUtil.getTodayDate();
            mUploadedTimes = 0;
        }
        return mSupportUpload && (mUploadedTimes < mMaxUploadTimes);
    }

    /**
     * Writes a debug dump only when LogUtil's level is below Log.INFO and ConfigUtil returns a
     * debug path. The file goes under asr_audio_24k and is named
     * asr_<time>_<startPkg>_<endPkg>_<sn>.pcm; a write error is printed, and the stream is closed
     * in finally either way.
     */
    private void saveAudioData(byte[] micData, AudioInfo audioInfo) {
        String debugDirPath = ConfigUtil.getDebugPath();
        if (LogUtil.getLogLevel() >= Log.INFO || TextUtils.isEmpty(debugDirPath)) {
            return;
        }
        if (micData == null || micData.length == 0) {
            LogUtil.e(TAG, "saveAudioData micData error");
            return;
        }

        File dirFile = new File(debugDirPath, "asr_audio_24k");
        String dirPath = dirFile.getAbsolutePath();
        FileUtil.createDir(dirPath);

        String pcmName = "asr_" + DateUtil.getCurrentTime() + "_" + audioInfo.startPkg + "_" + audioInfo.endPkg + "_" + audioInfo.asrSn + ".pcm";
        File pcmPath = new File(dirPath, pcmName);
        String micPcmSavePath = pcmPath.getAbsolutePath();
        LogUtil.d(TAG, "micPcmSavePath: " + micPcmSavePath);

        FileOutputStream audioOutputStream = null;
        try{
            audioOutputStream = new FileOutputStream(pcmPath);
            audioOutputStream.write(micData);
            audioOutputStream.flush();
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            Util.closeSlient(audioOutputStream);
        }

    }


    /**
     * Package-private access to collectionInterval, which defaults to 1000 and is not read
     * anywhere else in this class.
     */
    long getCollectionInterval() {
        return collectionInterval;
    }

    void setCollectionInterval(long collectionInterval) {
        this.collectionInterval = collectionInterval;
    }
}
