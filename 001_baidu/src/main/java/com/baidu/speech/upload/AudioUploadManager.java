/*
 * Collects short wakeup audio clips and uploads at most one per recognition session, gated by a
 * switch fetched from a server and by a daily upload cap. init() starts a worker HandlerThread and
 * asks the server for the switch; every later call only posts messages to that worker, so
 * collection, uploads and replies all run there in order. onWakeupTriggered queues a throttled,
 * delayed request that reads audio from the microphone buffer into a bounded queue.
 * onAsrExitTriggered uploads the queue head tagged with the session's sn. The upload reply raises
 * the persisted daily count and clears the queue.
 */
package com.baidu.speech.upload;

import android.content.Context;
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
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.NumUtil;
import com.baidu.speech.utils.PreferenceSetting;
import com.baidu.speech.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the callback of its own AudioUploader, which runs its requests on the worker thread,
 * so onHttpCallback also runs there.
 */
public final class AudioUploadManager implements IHttpCallback {
    private final static String TAG = AudioUploadManager.class.getSimpleName();

    /**
     * The four TYPE_ values are the message codes the worker handler dispatches on.
     */
    public final static int TYPE_WAKEUP_TRIGGERED = 30001;   // 检测到唤醒词
    public final static int TYPE_ASR_EXIT_TRIGGERED = 30002;
    public final static int TYPE_REQUEST_SWITCH = 30003;
    public final static int TYPE_UPLOAD_RETRY = 30004;
    /**
     * Cap on queued wakeup records; wakeups arriving while the queue is full are dropped and the
     * older entries are kept.
     */
    public final static int MAX_WAKEUP_INFO_NUM = 6;
    /**
     * The preferences value under this key is a JSON object holding "date" and "times", written
     * after each successful upload.
     */
    public final static String KEY_LATEST_UPLOAD_INFO = "latest_upload_info";

    /**
     * Stays false until a switch reply turns it on, so isNeedUpload refuses every upload before
     * the server has answered.
     */
    private boolean mSupportUpload = false;
    /**
     * Default cap, replaced by "max_upload_times" when a switch reply carries that field.
     */
    private int mMaxUploadTimes = 5;
    /**
     * Number of uploads answered with HTTP 200 on mUploadedDate; isNeedUpload resets it when the
     * date changes.
     */
    private int mUploadedTimes = 0;
    private String mUploadedDate;
    private String mCuid;
    private int mPid;

    private Context mContext = null;

    private HandlerThread handlerThread;

    private Queue<AudioInfo> wakeupInfoQueue;

    /**
     * Minimum gap in milliseconds between two accepted wakeups, measured against
     * System.currentTimeMillis().
     */
    private long collectionInterval = 1000;

    /**
     * Time of the last accepted wakeup only; dropped wakeups do not move it.
     */
    private long lastWakeupTime = 0;

    private boolean hasInit = false;

    private AudioUploader uploader = null;

    private Handler workHandler = null;

    /**
     * Holder idiom: the instance is created on first getInstance() call, and the JVM's class
     * initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final AudioUploadManager INSTANCE = new AudioUploadManager();
    }

    public static AudioUploadManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AudioUploadManager() {
        // The uploader is created once and outlives release()/init() cycles.
        uploader = new AudioUploader(this);
    }

    /**
     * Has no effect when upload is disabled by config, when already initialised, or when context
     * is null; params and extParam must be non-null maps.
     */
    public synchronized void init(final Context context, Map<String, String> params, Map<String, String> extParam) {
        if(!ConfigUtil.isEnableUploadAudio()){
            LogUtil.d(TAG, "init ConfigUtil.isEnableUploadAudio: false");
            return;
        }
        if (hasInit || context == null) {
            return;
        }
        this.mContext = context;
        handlerThread = new HandlerThread("sdk_upload_wk");
        // A freshly created HandlerThread is never alive yet, so this branch always starts it and
        // builds the handler.
        if (!handlerThread.isAlive()) {
            handlerThread.start();
            workHandler = new WorkHandler(handlerThread.getLooper());
        }
        wakeupInfoQueue = new ConcurrentLinkedQueue<AudioInfo>();
        mPid = NumUtil.safeToInt(params.get("pid"));
        mCuid = extParam.get("device_id");
        // Set before requestSwitch(), which returns early while hasInit is false.
        hasInit = true;
        requestSwitch();
        // Restoring today's count from preferences keeps the daily cap across process restarts.
        mUploadedTimes = getTodayUploadTimes();
        mUploadedDate = DateUtil.getTodayDate();
        LogUtil.d(TAG, "init mPid: " + mPid + ", mCuid: " + mCuid + ", mContext: " + mContext + ", mUploadedTimes: " + mUploadedTimes);
    }

    /**
     * Returns the stored count only when its date equals today: a stored {"date": today, "times":
     * 3} gives 3, yesterday's date gives 0. An empty or malformed string makes the JSONObject
     * constructor throw, which also yields 0.
     */
    private int getTodayUploadTimes(){
        int ret = 0;
        String uploadedInfo = PreferenceSetting.getString(mContext, KEY_LATEST_UPLOAD_INFO, "");
        LogUtil.d(TAG, "getTodayUploadTimes uploadedInfo: " + uploadedInfo);
        try {
            JSONObject jsonObject = new JSONObject(uploadedInfo);

            String date = jsonObject.optString("date");
            int times = jsonObject.optInt("times");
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
     * Quits the HandlerThread, dropping its pending messages (init() starts a new one), and allows
     * init() to run again.
     */
    public synchronized void release() {
        if (!hasInit) {
            return;
        }
        handlerThread.quit();
        handlerThread = null;
        workHandler = null;
        wakeupInfoQueue = null;
        hasInit = false;
        clearQueue();
    }

    public void onWakeupTriggered(String wakeupSn, String wakeupWord, String wakeupPkg, boolean isTtsPlaying, String extInfo) {

        if(!ConfigUtil.isEnableUploadAudio()){
            LogUtil.d(TAG, "onWakeupTriggered ConfigUtil.isEnableUploadAudio: false");
            return;
        }

        if (!hasInit) {
            LogUtil.d(TAG, "onWakeupTriggered, manager uninit!");
            return;
        }
        long curTime = System.currentTimeMillis();
        long interval = curTime - lastWakeupTime;
        LogUtil.d(TAG, "onWakeupTriggered, curTime: " + curTime + ", lastWakeupTime: " + lastWakeupTime + ", interval: " + interval);
        // With a 1000 ms interval, wakeups at t, t+600 and t+1200 give intervals of 600 (dropped)
        // and 1200 (accepted, since lastWakeupTime is still t). A zero or negative interval, as
        // from a clock step back, is accepted.
        if (interval <= getCollectionInterval() && interval > 0) {
            return;
        }
        Message msg = workHandler.obtainMessage(TYPE_WAKEUP_TRIGGERED);
        AudioInfo wakeupInfo = new AudioInfo();
        wakeupInfo.wakeupSn = wakeupSn;
        wakeupInfo.wakeupWord = wakeupWord;
        wakeupInfo.wakeupMillis = curTime;
        wakeupInfo.isTtsPlaying = isTtsPlaying;
        wakeupInfo.wakeupPkg = NumUtil.safeToLong(wakeupPkg);
        wakeupInfo.extInfo = extInfo;
        msg.obj = wakeupInfo;
        // The worker reads the audio 1000 ms after the wakeup; reset() within that window drops
        // the request.
        workHandler.sendMessageDelayed(msg, 1000);
        lastWakeupTime = curTime;
    }

    /**
     * Clears the queue and removes every pending message, including delayed wakeup reads and
     * queued uploads or retries.
     */
    public void reset() {
        clearQueue();
        if (workHandler != null) {
            LogUtil.d(TAG, "reset, isAlive: " + handlerThread.isAlive() + ", hasMessages: " + workHandler.hasMessages(TYPE_WAKEUP_TRIGGERED));
            workHandler.removeCallbacksAndMessages(null);
        }
    }

    public void onAsrExitTriggered(String sn) {
        // Evaluated before the hasInit check, so it also rolls the daily count over on a new date.
        boolean flag = isNeedUpload();
        LogUtil.d(TAG, "onAsrExitTriggered, sn: " + sn + ", switch: " + mSupportUpload
                + ", isNeedUpload: " + flag);
        if (!hasInit) {
            LogUtil.d(TAG, "onAsrExitTriggered, manager uninit!");
            return;
        }
        if (!flag) {
            // When no upload is allowed, queued audio is discarded, so the next session starts
            // with an empty queue.
            clearQueue();
            return;
        }
        Message msg = workHandler.obtainMessage(TYPE_ASR_EXIT_TRIGGERED);
        msg.obj = sn;
        // Sent without delay, so a wakeup read still waiting out its 1000 ms runs after this
        // upload and its audio is not part of it.
        workHandler.sendMessage(msg);
    }

    /**
     * Rechecks the switch and the daily cap, then asks the worker to resend the queue head with
     * the asrSn it already holds.
     */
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
     * Builds the body {"pid": ..., "cuid": ...} and hands it to the worker, where the blocking
     * HTTP call is made.
     */
    public void requestSwitch() {
        if (!hasInit) {
            LogUtil.d(TAG, "requestSwitch, manager uninit!");
            return;
        }

        if(!ConfigUtil.isEnableUploadAudio()){
            LogUtil.d(TAG, "requestSwitch ConfigUtil.isEnableUploadAudio: false");
            return;
        }
        LogUtil.d(TAG, "requestSwitch, sn: " + mPid + ", cuid: " + mCuid);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pid", mPid);
        params.put("cuid", mCuid);
        JSONObject json = new JSONObject(params);
        Message msg = workHandler.obtainMessage(TYPE_REQUEST_SWITCH);
        msg.obj = json.toString();
        workHandler.sendMessage(msg);
    }

    /**
     * Runs wakeup audio collection, switch requests and uploads on the worker thread.
     */
    private class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TYPE_WAKEUP_TRIGGERED:
                    int size = wakeupInfoQueue.size();
                    LogUtil.i(TAG, "before wakeup info queue size: " + size);
                    // With MAX_WAKEUP_INFO_NUM at 6, a seventh wakeup finds size 6 and is skipped.
                    if (size < AudioUploadManager.MAX_WAKEUP_INFO_NUM) {
                        AudioInfo info = (AudioInfo) msg.obj;
                        info.enqueueTime = System.currentTimeMillis();
                        // For wakeupPkg 200: startPkg 43, endPkg 215, len (215 − 43) × 1024 =
                        // 176128. For wakeupPkg 100, startPkg clamps to 0, endPkg is 115 and len
                        // is 117760.
                        long startPkg = Math.max(info.wakeupPkg - 157, 0);
                        long endPkg = info.wakeupPkg + 15;
                        int len = (int) ((endPkg - startPkg) * 1024);
                        byte[] wakeupData = BaseMicInputStream.getWakeupDataByPkg(startPkg, len);
                        LogUtil.i(TAG, "get wakeup audio start: " + startPkg + ", end: " + endPkg + ", len: " + len + ", wakeupData is null: " + (wakeupData == null));
                        // A null or empty read queues nothing, so a later upload has no record for
                        // this wakeup.
                        if (wakeupData != null && wakeupData.length > 0) {
                            info.audioData = wakeupData;
                            boolean isSuccess = wakeupInfoQueue.offer(info);
                            LogUtil.i(TAG, "wakeup info queue offer: " + isSuccess);
                            saveAudioData(info.audioData, info);
                        }
                    }
                    break;
                case TYPE_ASR_EXIT_TRIGGERED:
                    String asrSn = (String) msg.obj;
                    LogUtil.d(TAG, "TYPE_ASR_EXIT_TRIGGERED, start upload: " + asrSn + ", size: " + wakeupInfoQueue.size());
                    // peek leaves the entry in place; it is removed only by clearQueue() after the
                    // upload reply, so a failed upload can be retried with onUploadRetry. The queue
                    // is held here, as a release() during the upload nulls the field.
                    Queue<AudioInfo> queue = wakeupInfoQueue;
                    AudioInfo info = queue.peek();
                    if (info != null) {
                        info.asrSn = asrSn;
                        uploadAudio(info, mPid, mCuid);
                        // No reply (the upload failed) left the record queued: it is sent once more.
                        if (queue.peek() == info) {
                            onUploadRetry();
                        }
                    }
                    break;
                case TYPE_REQUEST_SWITCH:
                    String params = (String) msg.obj;
                    // Blocks the worker until the request finishes or times out; the reply comes
                    // back through onHttpCallback on this thread.
                    uploader.requestSwitch(params);
                    break;
                case TYPE_UPLOAD_RETRY:
                    AudioInfo infoRetry = wakeupInfoQueue.peek();
                    if (infoRetry != null) {
                        uploadAudio(infoRetry, mPid, mCuid);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wraps the wakeup fields in an "audio_info" object inside an envelope with pid, cuid and sn.
     * An exception from building the JSON is only logged, no callback follows, and the record
     * stays queued.
     */
    private void uploadAudio(AudioInfo info,int pid,String cuid) {
        if (info == null) return;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pid",pid);
            jsonObject.put("cuid",cuid);
            jsonObject.put("sn",info.asrSn);
            jsonObject.put("type","audio_map_wak_2500");
            JSONObject jsonAudio = new JSONObject();
            jsonAudio.put("wakeup_word",info.wakeupWord);
            jsonAudio.put("asr_sn",info.asrSn);
            jsonAudio.put("wakeup_sn",info.wakeupSn);
            jsonAudio.put("wakeup_millis",info.wakeupMillis);
            jsonAudio.put("is_tts_playing",info.isTtsPlaying);
            jsonAudio.put("ext_info",info.extInfo);
            jsonObject.put("audio_info",jsonAudio);
            uploader.postAudio(info.asrSn, jsonObject, info.audioData);

        } catch (Exception e) {
            LogUtil.e(TAG, "uploadAudio error: " + e.getMessage());
        }
    }

    @Override
    public void onHttpCallback(int type, int responseCode, String response) {
        LogUtil.d(TAG, "onHttpCallback, type:" + type + ", errorCode:" + responseCode + ", response:" + response);
        switch (type) {
            case AudioUploader.TYPE_REQUEST_SWITCH:
                try {
                    // Switch values change only on a 200 reply; otherwise the previous values
                    // stay, which at start means uploads remain off.
                    if (responseCode == 200) {
                        JSONObject jsonRes = new JSONObject(response);
                        JSONArray jsonSwitch = jsonRes.optJSONArray("switch");
                        // Every matching item overwrites the values, so the last one in the array
                        // wins; a missing "max_upload_times" keeps the current cap.
                        for (int i = 0; jsonSwitch != null && i < jsonSwitch.length(); i++) {
                            JSONObject jsonSwitchItem = jsonSwitch.optJSONObject(i);
                            if (jsonSwitchItem != null) {
                                String switchType = jsonSwitchItem.optString("type");
                                if ("sw_map_wak_2500".endsWith(switchType)) {
                                    int switchValue = jsonSwitchItem.optInt("value");
                                    mSupportUpload = switchValue != 0;
                                    mMaxUploadTimes = jsonSwitchItem.optInt("max_upload_times", mMaxUploadTimes);
                                    LogUtil.d(TAG, "update switch:" + mSupportUpload + ", times:" + mMaxUploadTimes);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "TYPE_REQUEST_SWITCH error: " + e.getMessage());
                }
                break;
            case AudioUploader.TYPE_REQUEST_DATA:
                // Only a 200 reply counts toward the daily cap. The count is stored with today's
                // date so getTodayUploadTimes can restore it.
                if (responseCode == 200) {
                    mUploadedTimes++;
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("date",DateUtil.getTodayDate());
                        jsonObject.put("times",mUploadedTimes);
                        PreferenceSetting.setString(mContext, KEY_LATEST_UPLOAD_INFO, jsonObject.toString());
                    } catch (Exception e) {
                        LogUtil.e(TAG, "TYPE_REQUEST_DATA error: " + e.getMessage());
                    }
                }
                // Cleared on any reply code, so a non-200 reply also ends the session. Only an
                // upload that threw before replying leaves the record queued for the retry.
                clearQueue();
                break;
            default:
                break;
        }
    }

    private void clearQueue() {
        LogUtil.i(TAG, "clearQueue wakeupInfoQueue: " + wakeupInfoQueue + ", switch: " + mSupportUpload);
        // The null check covers calls made after release(), which nulls the queue.
        if (wakeupInfoQueue != null) {
            wakeupInfoQueue.clear();
        }
    }

    /**
     * With a cap of 5 and 5 uploads already done today, this returns false until the date changes.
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
     * Writes a local PCM copy only when the log level is below INFO and a debug path is configured.
     * Write errors are printed and then ignored.
     */
    private void saveAudioData(byte[] micData, AudioInfo wakeupInfo) {
        String debugDirPath = ConfigUtil.getDebugPath();
        if (LogUtil.getLogLevel() >= Log.INFO || TextUtils.isEmpty(debugDirPath)) {
            return;
        }
        if (micData != null && micData.length != 0) {
            File dirFile = new File(debugDirPath, "wakeup_audio");
            String dirPath = dirFile.getAbsolutePath();
            FileUtil.createDir(dirPath);
            // The file name joins the current time, wakeupPkg, the TTS flag and the wakeup sn, so
            // each wakeup writes its own file.
            String pcmName = "wp_" + DateUtil.getCurrentTime() + "_" + wakeupInfo.wakeupPkg + "_" + wakeupInfo.isTtsPlaying +"_" + wakeupInfo.wakeupSn + ".pcm";
            File pcmPath = new File(dirPath, pcmName);
            String micPcmSavePath = pcmPath.getAbsolutePath();
            LogUtil.d(TAG, "micPcmSavePath: " + micPcmSavePath);

            FileOutputStream audioOutputStream = null;
            try {
                audioOutputStream = new FileOutputStream(pcmPath);
                audioOutputStream.write(micData);
                audioOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Util.closeSlient(audioOutputStream);
            }
        } else {
            LogUtil.e(TAG, "saveAudioData micData error");
        }
    }

    /**
     * Package-private accessors for the throttle interval used by onWakeupTriggered, in
     * milliseconds.
     */
    long getCollectionInterval() {
        return collectionInterval;
    }

    void setCollectionInterval(long collectionInterval) {
        this.collectionInterval = collectionInterval;
    }
}
