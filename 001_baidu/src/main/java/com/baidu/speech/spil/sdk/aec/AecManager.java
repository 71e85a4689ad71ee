/*
 * Acoustic echo cancellation runs here as a singleton around a native engine. init picks a model
 * file, preferring an OTA model file when OTA is configured, and creates the AEC handle. Each 32
 * ms capture packet then goes through process: it waits briefly for playback reference bytes from
 * PlayCache, converts them to 16 kHz, and runs the native call. It writes the linear output into
 * the wakeup buffer and the model output into the ASR buffer. A separate handle from initSelect
 * drives two-microphone selection, and the chosen mic is kept in mCurrMicInfo for the select
 * methods. Debug dumps are appended to files in a timestamped folder through a single-thread
 * executor, and the synchronized methods share the instance lock with the native block in process.
 */
package com.baidu.speech.spil.sdk.aec;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.aec.AECJni;
import com.baidu.speech.ota.framework.OtaEngine;
import com.baidu.speech.utils.ArrayUtil;
import com.baidu.speech.utils.AudioUtil;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Util;
import com.baidu.speech.aec.util.Utility;
import com.baidu.speech.utils.audioproc.SigCommManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * AEC Manager
 */
public class AecManager extends BaseAecManager {

    public static final String TAG = AecManager.class.getSimpleName();


    /**
     * 默认AEC开关
     */
    public static final boolean DEFAULT_IS_ENABLE_AEC = true;

    /**
     * Set only when init gets a nonzero handle. A later init then returns false until free clears
     * it, and saveDebugStringToAecInfo writes nothing while it is false.
     */
    private boolean hasInit = false;
    /**
     * Set by initSelect even if the native select handle comes back zero, so the select methods
     * check mSelectHandle separately.
     */
    private boolean hasSelectInit = false;

    /**
     * The debug path recorded at the last reset. The debug worker compares it with the configured
     * path and calls resetDebug when they differ.
     */
    private String mBaseDebugDir = "";
    /**
     * While this stays empty, every debug dump returns early, so nothing is written until
     * resetDebug finds a non-empty debug path.
     */
    private String mDebugDir = "";

    /**
     * Created lazily and then reused. Because it has a single thread, appends to each dump file
     * happen in the order the packets were submitted.
     */
    private Executor mDebugExecutor;

    /**
     * Selects which dump file a debug write goes to. TTS_AUDIO and PREPARE_CACHE write nothing.
     */
    enum SAVE_TYPE {
        MIC_ORIGIN_AUDIO, REF_ORIGIN_AUDIO, REF_AUDIO_PURE, AEC_IN_MIC_AUDIO, AEC_IN_REF_AUDIO,
        REF_AUDIO_RESAMPLE, AEC_AUDIO, AEC_OUT_AUDIO_LINEAR, AEC_OUT_AUDIO_MODEL, AEC_KWS_AUDIO, TTS_AUDIO,
        MIC_SKIP, REF_SKIP, REF_INSERT, PREPARE_CACHE
    }


    private static final int SAMPLE_RATE_16K = 16000;

    /**
     * 16K 采样率的 1 帧
     */
    private static final int ONE_PKG_LEN_16K = 1024;
    /**
     * 单个采样的字节数目，2代表 16bit 采样
     */
    private static final int BYTE_PER_SAMPLE = 2;
    /**
     * AEC 一次处理多少毫秒的音频
     */
    private static final int PACKAGE_LEN_MS = 32;

    /**
     * 512 shorts match ONE_PKG_LEN_16K, so each output converts back to exactly 1024 bytes for the
     * caller's buffers.
     */
    private short[] mLinearAecOut = new short[512];
    private short[] mModelAecOut = new short[512];
    /**
     * AEC 统计的能量信息
     */
    private float[] mAecEnergyInfo = new float[6];
    /**
     * Counts packets reaching the native stage. Together with mCurrentWm it forms the "count_wm"
     * key in statistic.txt lines.
     */
    private int mStatisticCount = 0;
    private int mCurrentWm = 0;

    /**
     * Zero means no native instance. process, the log-level methods and resetEnergyInfo all test
     * for zero before calling native code.
     */
    private long mAecHandle = 0;
    private long mSelectHandle = 0;
    /**
     * The mic chosen by the native select. A value of 0 or more routes microphone 0 to the output,
     * and a negative value routes microphone 1.
     */
    private int mCurrMicInfo = 0;

    private boolean mHaveRef = false;

    /**
     * 实际使用的模型路径
     */
    private String mAecModelPath = "";

    /**
     * Incremented on every two-channel selectProcess call that has a select handle. The native
     * select runs only when this is a multiple of 5.
     */
    private long mSelectPkgIndex = 0;

    /**
     * Consecutive packets that found the reference cache empty. process waits only while this is 1
     * or 2.
     */
    private int refEmptyNum = 0;

    private AecManager() {
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * loading makes that thread-safe.
     */
    private static class AECManagerHolder {
        private static final AecManager INSTANCE = new AecManager();
    }

    public static AecManager getInstance() {
        return AECManagerHolder.INSTANCE;
    }

    /**
     * 初始化AEC，OTA 模型可用时优先使用 OTA 模型
     *
     * @return 是否初始化成功
     */
    @Override
    public synchronized boolean init(String aecModelPath, boolean isMulti, int recordChannel) {
        Log.i(TAG, "[init] begin hasInit = " + hasInit + ", model input path = " + aecModelPath);
        // A second init does not reinitialize and returns false even though AEC is running; free
        // must be called first.
        if (hasInit)
            return false;

        // With OTA enabled and an update path set, a non-empty OTA model file wins; otherwise the
        // given path is made absolute. A null path leaves this empty, so init returns false
        // further down.
        String aecUsingResPath = "";
        //OTA 下载状态(那就使用ota里的模型资源)
        if (ConfigUtil.isEnableAlgOta() && ConfigUtil.getOtaUpdatePath().length() > 0) {
            if (!TextUtils.isEmpty(ConfigUtil.getAecOtaModelFile())) {
                aecUsingResPath = ConfigUtil.getAecOtaModelFile();
            } else if (aecModelPath != null) {
                File aecModelFile = new File(aecModelPath);
                aecUsingResPath = aecModelFile.getAbsolutePath();
            }
        } else if (aecModelPath != null) {
            File aecModelFile = new File(aecModelPath);
            aecUsingResPath = aecModelFile.getAbsolutePath();
        }

        aecModelPath = aecUsingResPath;

        LogUtil.d(TAG, "[init] real aecModelPath: " + aecModelPath +
                ", ota switch: " + ConfigUtil.isEnableAlgOta() + ", ota update path: " + ConfigUtil.getOtaUpdatePath());
        mAecModelPath = aecModelPath;

        boolean outEngineUseAecNsModelA = true;
        boolean outEngineUseAecNsModelC = true;

        if (TextUtils.isEmpty(aecModelPath))
            return false;
        File aecModelFile = new File(aecModelPath);
        if (!aecModelFile.exists()) {
            LogUtil.e(TAG, "[init] aecModelFile is not exist! " + aecModelFile);
            return false;
        }

        try {

            // Recording the path before resetDebug stops the debug worker from seeing a change and
            // starting another folder at once.
            mBaseDebugDir = ConfigUtil.getDebugPath();
            resetDebug();

            mStatisticCount = 0;

            mAecHandle = AECJni.init(aecModelFile.getAbsolutePath()
                    , 1, 1
                        , outEngineUseAecNsModelA, outEngineUseAecNsModelC);
            // A zero handle is reported to OTA and leaves hasInit false below, so init returns
            // false and may be called again.
            if(mAecHandle == 0){
                OtaEngine.getInstance().otaSetAecError();
            }else{
                LogUtil.i(TAG, "aec init success");
            }

            restAudioArray();

            PlayCache.getInstance().reset("aec_init");

            mCurrMicInfo = 0;

            hasInit = mAecHandle != 0;
        } catch (Exception e) {
            LogUtil.e(TAG, "[init]hasInit = " + e.toString());
            LogUtil.printVoiceLog(TAG, e);
        }

        // Cleared whether or not the native init succeeded.
        Arrays.fill(mAecEnergyInfo, 0);

        // When the handle is zero, setLogLevel returns -12 without a native call, so the log line
        // shows -12 after a failed init.
        int statusSetLevel = this.setLogLevel(BaseAecManager.sLogLevel);
        LogUtil.i(TAG, "[init] end hasInit = " + hasInit + ", aecModelPath = " + aecModelPath
                + ", mAecHandle: " + mAecHandle
                + ", aecLogLevel = " + BaseAecManager.sLogLevel + ", statusSetLevel: " + statusSetLevel);

        // Written only when hasInit is true, so a failed init leaves no entry in aec_info.txt.
        this.saveDebugStringToAecInfo("init:"+SAMPLE_RATE_16K + ":" + recordChannel + ":"+ System.currentTimeMillis() + "\n");
        return hasInit;
    }

    @Override
    public synchronized void initSelect() {
        LogUtil.d(TAG, "[initSelect]  hasSelectInit = " + hasSelectInit);
        // selectInit is called at most once until freeSelect clears hasSelectInit.
        if (!hasSelectInit) {
            mSelectHandle = AECJni.selectInit();
            hasSelectInit = true;
        }
        LogUtil.d(TAG, "[initSelect] hasSelectInit = " + hasSelectInit + ", mSelectHandle = " + mSelectHandle);
    }

    /**
     * 更新debug目录
     */
    @Override
    public void resetDebug() {
        String debugPath = ConfigUtil.getDebugPath();

        // With no debug path configured, mDebugDir keeps its previous value, which starts out
        // empty so dumps stay off.
        if (TextUtils.isEmpty(debugPath)) {
            return;
        }
        // The month-day_hour-minute-second stamp gives each reset its own folder, unless two
        // resets fall within the same second.
        String outFileTime = new SimpleDateFormat("MMdd_HHmmss", Locale.CHINA).format(new Date());
        File fileDebugDir = new File(debugPath, "aec_" + outFileTime);
        if (!fileDebugDir.exists()) {
            fileDebugDir.mkdirs();
        }
        mDebugDir = fileDebugDir.getAbsolutePath();
        LogUtil.d(TAG, "resetDebug mDebugDir: " + mDebugDir + ", isExist: " + fileDebugDir.exists());

        if (null == mDebugExecutor) {
            mDebugExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * 获取AEC 日志等级
     * return -12 aec还未初始化
     *
     * @return
     */
    @Override
    public int getLogLevel() {
        // -12 means the AEC handle is zero.
        if (mAecHandle == 0) {
            return -12;
        }
        return AECJni.getLogLevel(mAecHandle);
    }

    /**
     * 设置AEC 日志等级
     *
     * @param logLevel
     * return -12 aec还未初始化
     * return -13 logLevel 指定的等级不在有效范围
     * @return
     */
    @Override
    public int setLogLevel(int logLevel) {
        if (mAecHandle == 0) {
            return -12;
        }
        // Negative levels are rejected with -13 without reaching native code.
        if (logLevel > -1) {
            return AECJni.setLogLevel(mAecHandle, logLevel);
        }
        return -13;
    }

    /**
     * 最近一次处理是否读取到了参考信号
     *
     * @return
     */
    @Override
    public boolean getHaveRef() {
        return mHaveRef;
    }


    /**
     *
     * 每一次回调的数据长度为 [32ms]，录音采样率为16000
     *
     * @param bufferAsr     线程1 的内存空间，用于返回-识别语音
     * @param bufferWakeup  线程1 的内存空间，用于返回-唤醒语音
     * @param byteOffset    开始位置，正常都是0
     * @param byteCount     输入的音频数据长度
     * @param watermark     当前音频的水位
     * @param packageIndex  当前回调数据流的索引
     * @return
     */
    @Override
    public int process(byte[] bufferAsr, byte[] bufferWakeup, int byteOffset, int byteCount, int watermark, final long packageIndex) {
        LogUtil.v(TAG, "process byteCount: " + byteCount);

        // A short input is only logged. The code below still reads ONE_PKG_LEN_16K bytes from
        // bufferAsr at byteOffset, so the buffer must hold at least byteOffset + 1024 bytes.
        if (byteCount < ONE_PKG_LEN_16K) {
            LogUtil.e(TAG, "process len not enough byteCount: " + byteCount);
        }

        // Dumped before the handle check, so raw mic input is recorded even when AEC is not
        // running.
        saveDebugAudioData(bufferAsr, byteOffset, ONE_PKG_LEN_16K, SAVE_TYPE.MIC_ORIGIN_AUDIO);

        //aec handle is not exist
        if (mAecHandle == 0) {
            // Returning -1 leaves both caller buffers untouched.
            saveDebugStringToAecInfo("process return aec handle == -1\n");
            return -1;
        }

        //播放数据读取器不存在
        if(null == PlayCache.readerCall){
            saveDebugStringToAecInfo("process return PlayCache == null\n");
            // With no reader, -3 is returned and the buffers are left unprocessed.
            return -3;
        }

        try {

            int refSampleRate = PlayCache.getInstance().getSampleRate();
            // The reference covers 32 ms at the playback rate. At 16000 this is 16*2*32 = 1024
            // bytes and at 24000 it is 1536. At 44100 the integer division gives 44*2*32 = 2816.
            int refSize = refSampleRate / 1000 *BYTE_PER_SAMPLE * PACKAGE_LEN_MS;
            byte[] refFrameBuffer = new byte[refSize];

            int refRemainingLen = PlayCache.readerCall.available();

            /**
             * 统计连续没有参考数据的次数
             */
            if(refRemainingLen <= 0){
                refEmptyNum = refEmptyNum + 1;
            }else{
                refEmptyNum =  0;
            }
            // Only the first and second empty packets in a row poll the cache, up to 4 times 10
            // ms. From the third empty packet on there is no wait, so a long gap in playback does
            // not add delay to every packet.
            if(refEmptyNum > 0  && refEmptyNum < 3){

                int count = 0;
                while(refRemainingLen <= 0 && count < 4){
                    try {
                        Thread.sleep(10);
                    }catch (Exception e) {
                        LogUtil.printVoiceLog(TAG, e);
                    }
                    refRemainingLen = PlayCache.readerCall.available();
                    String aecLog = "refRemainingLen not 32ms: count:" + count+ ", refEmptyNum:" + refEmptyNum + ", length:" + refRemainingLen + ":";
                    LogUtil.e(TAG, aecLog);
                    this.saveDebugStringToAecInfo( aecLog + ":"+ System.currentTimeMillis() + "\n");
                    count++;
                }


            }

            /**
             * 每毫秒能读取 refSampleRate/1000*BYTE_PER_SAMPLE 字节
             *
             * 如果 缓存 refRemainingLen < refSize
             * 说明剩余的采样，不够读取 refSize，循环等待一定时间，看缓存
             */
            int count = 0;
            // A partly filled cache is polled up to 5 times 10 ms for a full frame. An empty cache
            // skips this loop.
            while(refRemainingLen > 0 && refRemainingLen < refSize && count < 5){

                try {
                    Thread.sleep(10);
                }catch (Exception e) {
                    LogUtil.printVoiceLog(TAG, e);
                }
                refRemainingLen = PlayCache.readerCall.available();
                String aecLog = "refRemainingLen not 32ms: count:" + count + ", length:" + refRemainingLen + ":";
                LogUtil.e(TAG,aecLog);
                this.saveDebugStringToAecInfo(aecLog + ":"+ System.currentTimeMillis() + "\n");
                count ++;
            }

            // The read may return fewer bytes than refSize, or zero or less. The rest of
            // refFrameBuffer stays zero, so a short read feeds silence for the missing tail.
            int refReadSize = PlayCache.readerCall.read(refFrameBuffer, 0, refSize);

            // The origin dump always writes refSize bytes, including any zero tail. The pure dump
            // writes only the bytes read and is skipped when none were read.
            saveDebugAudioData(refFrameBuffer, 0, refSize, SAVE_TYPE.REF_ORIGIN_AUDIO);
            saveDebugAudioData(refFrameBuffer, 0, refReadSize, SAVE_TYPE.REF_AUDIO_PURE);

            // When nothing was read this stays all zero, and the AEC runs with a silent reference.
            byte[] ref16K = new byte[ONE_PKG_LEN_16K];
            if (refReadSize > 0) {
                if (refSampleRate != SAMPLE_RATE_16K) {
                    PlayCache.getInstance().resample(refSampleRate, refFrameBuffer, ref16K);
                } else {
                    // At 16 kHz, refSize equals 1024, so the copy fills ref16K exactly.
                    System.arraycopy(refFrameBuffer, 0, ref16K, 0, refSize);
                }
            }
            saveDebugAecInData(bufferAsr, byteOffset, ONE_PKG_LEN_16K, ref16K, 0, ref16K.length, DEFAULT_IS_ENABLE_AEC);

            // Reflects only the latest packet, for getHaveRef.
            boolean isHaveRef = refReadSize > 0;
            if (isHaveRef != mHaveRef) {
                mHaveRef = isHaveRef;
            }
            LogUtil.v(TAG, "process refRemainingLen:" + refRemainingLen
                    + ", refReadSize: " + refReadSize + ", refSize:" + refSize + ", byteOffset:"
                    + byteOffset + ", byteCount:" + byteCount + ", PlayCache pos: " + PlayCache.getCurrentPosition());

            // Used only in the debug statistic lines.
            mCurrentWm = watermark;

            mStatisticCount++;

            int aecStatus = 0;
            // The lock keeps resetEnergyInfo and free from touching the output arrays, the energy
            // array and the handle while the native call runs; the handle is checked again under
            // it. The reference read above is not under the lock.
            synchronized (this) {
                if (mAecHandle == 0) {
                    return -1;
                }
                // Cleared so that a native call writing fewer samples cannot leave the previous
                // packet's output in place.
                Arrays.fill(mLinearAecOut, (short) 0);
                Arrays.fill(mModelAecOut, (short) 0);
                aecStatus = AECJni.process(mAecHandle, Utility.byteToShortArray(bufferAsr, byteOffset, ONE_PKG_LEN_16K), Utility.byteToShortArray(ref16K, 0, ref16K.length),
                        mLinearAecOut, mModelAecOut, 4, mAecEnergyInfo, PlayCache.getInstance().getCurTtsIndex(), PlayCache.getInstance().getAudioFeature());
            }
            LogUtil.v(TAG, "AEC mAecEnergyInfo: " + Util.arrayToString(mAecEnergyInfo));
            // A nonzero status is only logged. The outputs are still copied and byteCount is
            // returned.
            if (aecStatus != 0) {
                LogUtil.e(TAG, "AEC Status error: " + aecStatus);
            }

            byte[] arrayLinearOut = Utility.shortToByteArray(mLinearAecOut);
            byte[] arrayModelOut = Utility.shortToByteArray(mModelAecOut);

            //复制回调信息
            ArrayUtil.memCopy(arrayLinearOut, 0, bufferWakeup, byteOffset, ONE_PKG_LEN_16K);
            ArrayUtil.memCopy(arrayModelOut, 0, bufferAsr, byteOffset, ONE_PKG_LEN_16K);

            saveDebugAudioData(arrayLinearOut, 0, ONE_PKG_LEN_16K, SAVE_TYPE.AEC_OUT_AUDIO_LINEAR);
            saveDebugAudioData(arrayModelOut, 0, ONE_PKG_LEN_16K, SAVE_TYPE.AEC_OUT_AUDIO_MODEL);
            // byteCount is returned even when it differs from the 1024 bytes actually written.
            return byteCount;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }
        // On an exception the result is 0, and the caller buffers may already be partly
        // overwritten.
        return 0;
    }

    /**
     * 读取 32ms 的播放数据（按播放采样率计算）
     *
     * @return 播放数据，select 未初始化时返回空数据
     */
    @Override
    public byte[] getTtsData() {
        int refSampleRate = PlayCache.getInstance().getSampleRate();
        // Sized the same way as refSize in process. The buffer is returned all zero when there is
        // no select handle.
        int len32ms = refSampleRate / 1000 * BYTE_PER_SAMPLE * PACKAGE_LEN_MS;
        byte[] bufferRef = new byte[len32ms];
        if (mSelectHandle == 0) {
            LogUtil.f(TAG, "getTtsData audio or handle error! handle: " + mSelectHandle);
            return bufferRef;
        }
        // The count returned by getData is not used, so bytes it does not fill stay zero.
        PlayCache.readerCall.getData(bufferRef, 0, len32ms);
        return bufferRef;
    }

    /**
     * 音频多通道 降噪 选择
     *
     * @param bufferAudio 线程一 收音触发的回调
     * @param bufferRef   线程一 播放的数据(按照播放采样率计算)
     * @param bufferOut   输出数组
     * @param channel     音源通道数，比如双麦 2
     * @param selectedInfo 选择的数据
     * @return -1 表示输入数据不可用
     * return -2 表示 select 未初始化，输出第一路麦克风数据
     * return 1  表示单声道直接输出，外部使用bufferOut
     * 其他为 select 处理结果
     */
    @Override
    public synchronized int selectProcess(byte[] bufferAudio, byte[] bufferRef, byte[] bufferOut, int channel, int[] selectedInfo) {
        if (bufferAudio == null || bufferRef == null || bufferOut == null) {
            LogUtil.e(TAG, "selectProcess audio error!");
            return -1;
        }

        int len = bufferAudio.length;
        // For example, 2048 interleaved bytes on two channels give 1024 bytes per mic. With one
        // channel the input is copied straight to the output.
        int lenSingle = len / channel;
        if (channel == 1) {
            LogUtil.v(TAG, "selectProcess channel: " + channel + ", len: " + len);
            ArrayUtil.memCopy(bufferAudio, 0, bufferOut, 0, lenSingle);
            return 1;
        }
        byte[] bufferMic0 = new byte[lenSingle];
        byte[] bufferMic1 = new byte[lenSingle];
        short[] bufferOutShort = new short[lenSingle / 2];
        AudioUtil.splitAudio(bufferAudio, bufferMic0, bufferMic1, channel);

        // Without a select handle, microphone 0 is passed through and -2 is returned.
        if (mSelectHandle == 0) {
            LogUtil.f(TAG, "selectProcess select handle error: " + mSelectHandle);
            ArrayUtil.memCopy(bufferMic0, 0, bufferOut, 0, lenSingle);
            return -2;
        }

        // 101 is what callers receive on the packets where the native select is skipped.
        int ret = 101;
        //每5包调用一次 select process
        if (mSelectPkgIndex++ % 5 == 0) {
            int[] outSelectMic = new int[1];
            LogUtil.v(TAG, "selectProcess mSelectHandle: " + mSelectHandle + ", lenSingle: " + lenSingle
                    + ", mCurrMicInfo: " + mCurrMicInfo + ", bufferRef.length: " + bufferRef.length + ", bufferOutShort: " + bufferOutShort.length);
            ret = AECJni.selectProcess(mSelectHandle
                    , Utility.byteToShortArray(bufferMic0, 0, lenSingle)
                    , Utility.byteToShortArray(bufferMic1, 0, lenSingle)
                    , Utility.byteToShortArray(bufferRef, 0, bufferRef.length)
                    , outSelectMic, mCurrMicInfo, lenSingle, bufferRef.length, bufferOutShort);

            // The choice persists across packets and across selectProcessByMicInfo calls until the
            // next native select.
            if (outSelectMic[0] != mCurrMicInfo) {
                mCurrMicInfo = outSelectMic[0];
            }
            LogUtil.v(TAG, "selectProcess selectMic: " + outSelectMic[0] + " channel: " + channel + " len: " + len + " ret: " + ret + ", mSelectHandle: " + mSelectHandle);
        }

        selectedInfo[0] = mCurrMicInfo;
        // selectedInfo must have at least one element. It is set from the stored choice even on
        // skipped packets.
        ArrayUtil.memCopy(mCurrMicInfo >= 0 ? bufferMic0 : bufferMic1, 0, bufferOut, 0, lenSingle);
        return ret;
    }

    @Override
    public synchronized int selectProcessByMicInfo(byte[] bufferAudio, byte[] bufferOut, int channel) {
        // Routes audio by the last choice from selectProcess without any native call, and returns
        // 0 on success.
        if (bufferAudio == null || bufferOut == null) {
            LogUtil.e(TAG, "selectProcessByMicInfo audio error!");
            return -1;
        }

        int len = bufferAudio.length;
        int lenSingle = len / channel;
        if (channel == 1) {
            LogUtil.v(TAG, "selectProcess channel: " + channel + ", len: " + len);
            ArrayUtil.memCopy(bufferAudio, 0, bufferOut, 0, lenSingle);
            return 1;
        }
        byte[] bufferMic0 = new byte[lenSingle];
        byte[] bufferMic1 = new byte[lenSingle];
        AudioUtil.splitAudio(bufferAudio, bufferMic0, bufferMic1, channel);

        ArrayUtil.memCopy(mCurrMicInfo >= 0 ? bufferMic0 : bufferMic1, 0, bufferOut, 0, lenSingle);
        return 0;
    }

    /**
     * 重置AEC 能量统计信息
     */
    @Override
    public int resetEnergyInfo() {
        // The handle is tested here outside the lock. Inside the lock the array is zeroed, then
        // the native reset writes its values into it.
        if (mAecHandle == 0) {
            this.saveDebugStringToAecInfo("process return aec handle == -1,");
            return -1;
        }
        int ret = 0;
        synchronized (this) {
            Arrays.fill(mAecEnergyInfo, 0);
            LogUtil.d(TAG, "AEC reset before mAecEnergyInfo: " + Util.arrayToString(mAecEnergyInfo));
            ret = AECJni.resetEnergyInfo(mAecHandle, mAecEnergyInfo);
            LogUtil.d(TAG, "AEC reset after mAecEnergyInfo: " + Util.arrayToString(mAecEnergyInfo) + ", ret: " + ret);
        }
        return ret;
    }

    /**
     * 获取音频能量相关信息
     *
     * @return
     */
    @Override
    public float[] getAecEnergyInfo() {
        // The live array, not a copy.
        return mAecEnergyInfo;
    }

    /**
     * 当前选中的麦克风信息
     *
     * @return
     */
    @Override
    public int getCurrentMicInfo() {
        return mCurrMicInfo;
    }


    /**
     * 获取播放水位
     *
     * @param refData
     * @return
     */
    private int getDebugAecRefWm(byte[] refData) {
        // Returns -1 when debug output is off; otherwise it returns the tag SigCommManager reads
        // from the PCM.
        int wmRef = -1;
        if (!TextUtils.isEmpty(mDebugDir)) {
            wmRef = SigCommManager.getInstance().getTagFromPCM(refData);
        }
        return wmRef;
    }

    @Override
    public synchronized void free() {
        // free is a no-op before a successful init.
        if (!hasInit) {
            return;
        }
        LogUtil.i(TAG, "[free]hasInit = " + hasInit);

        //不在播放的标志
        PlayCache.isPlay = false;
        PlayCache.isFirstData = true;

        this.saveDebugStringToAecInfo("free:" + System.currentTimeMillis() + "\n");
        Arrays.fill(mAecEnergyInfo, 0);
        try {
            // Zeroing the handle makes later process and resetEnergyInfo calls return -1.
            if (mAecHandle != 0) {
                AECJni.free(mAecHandle);
                mAecHandle = 0;
            }
            hasInit = false;
        } catch (Exception e) {
            LogUtil.e(TAG, "[free] Exception: " + e.toString());
        }
    }

    @Override
    public synchronized void freeSelect() {
        if (!hasSelectInit) {
            return;
        }
        // The select state is cleared only when a nonzero handle was released.
        if (mSelectHandle != 0) {
            AECJni.selectFree(mSelectHandle);
            mSelectHandle = 0;
            mCurrMicInfo = 0;
            hasSelectInit = false;
        }
    }

    private void saveDebugAecInData(byte[] micData, int micOff, int micLen
            , byte[] refData, int refOff, int refLen, boolean isNeedProcess) {
        // isNeedProcess false skips both dumps; process always passes DEFAULT_IS_ENABLE_AEC here.
        if (!isNeedProcess) {
            return;
        }
        if (TextUtils.isEmpty(mDebugDir)) {
            return;
        }
        saveDebugAudioData(micData, micOff, micLen, SAVE_TYPE.AEC_IN_MIC_AUDIO, true);
        saveDebugAudioData(refData, refOff, refLen, SAVE_TYPE.AEC_IN_REF_AUDIO, true);

    }

    private void saveDebugStringToAecInfo(String data){
        // Unlike the audio dumps, string entries also require hasInit. They are written on the
        // calling thread rather than the executor.
        if(TextUtils.isEmpty(mDebugDir)|| TextUtils.isEmpty(data) || ! hasInit){
            return;
        }
        try {
            this.saveOutfile(data.getBytes(), 0, data.length(), mDebugDir + "/aec_info.txt");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }

    }

    private void saveDebugAudioData(final byte[] data, int off, final int len, final SAVE_TYPE type) {
        saveDebugAudioData(data, off, len, type, true);
    }

    /**
     * With copy set, a snapshot is taken before the task is queued. The caller reuses its buffers,
     * and bufferAsr is overwritten later in process, before the worker runs.
     */
    private void saveDebugAudioData(final byte[] data, int off, final int len, final SAVE_TYPE type, boolean copy) {

        if (TextUtils.isEmpty(mDebugDir)) {
            return;
        }
        if (data == null || data.length <= 0 || len <= 0) {
            return;
        }
        //复制保存音频数据
        byte[] debugData = data;
        int offset = off;
        if (copy) {
            debugData = new byte[len];
            ArrayUtil.memCopy(data, off, debugData, 0, len);
            offset = 0;
        }
        final byte[] finalData = debugData;
        final int finalOffset = offset;
        if (null == mDebugExecutor) {
            mDebugExecutor = Executors.newSingleThreadExecutor();
        }
        mDebugExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("sdk_debug_aec");
                // Runs on the worker: if the configured debug path changed, a new timestamped
                // folder is started before writing.
                if (!ConfigUtil.getDebugPath().equals(mBaseDebugDir)) {
                    mBaseDebugDir = ConfigUtil.getDebugPath();
                    resetDebug();
                }
                try {
                    switch (type) {
                        case REF_AUDIO_RESAMPLE: {
                            String refResampleName = "/refResample.pcm";
                            saveOutfile(finalData, finalOffset, len, mDebugDir + refResampleName);
                            break;
                        }
                        case MIC_ORIGIN_AUDIO: {
                            String originMicName = "/mic_origin.pcm";
                            saveOutfile(finalData, finalOffset, len, mDebugDir + originMicName);
                            break;
                        }
                        case REF_ORIGIN_AUDIO: {
                            // The playback sample rate goes into the file name, so reference dumps
                            // at different rates go to separate files.
                            String refAllName = "/ref_origin_"+ PlayCache.getInstance().getSampleRate() + ".pcm";
                            saveOutfile(finalData, finalOffset, len, mDebugDir + refAllName);
                            break;
                        }
                        case REF_AUDIO_PURE: {
                            String refPureName = "/ref_pure_"+ PlayCache.getInstance().getSampleRate() + ".pcm";
                            saveOutfile(finalData, finalOffset, len, mDebugDir + refPureName);
                            break;
                        }
                        case AEC_IN_REF_AUDIO: {
                            String playName = "/aec_in_ref.pcm";
                            saveOutfile(finalData, finalOffset, len, mDebugDir + playName);
                            break;
                        }
                        case AEC_IN_MIC_AUDIO: {
                            String recordName = "/aec_in_mic.pcm";
                            saveOutfile(finalData, finalOffset, len, mDebugDir + recordName);
                            break;
                        }
                        case AEC_AUDIO: {
                            String aecOutName = "/aec_out.pcm";
                            saveOutfile(finalData, finalOffset, len, mDebugDir + aecOutName);
                            break;
                        }
                        case AEC_OUT_AUDIO_MODEL: {
                            String aecOutAsrName = "/aec_out_model.pcm";
                            saveOutfile(finalData, finalOffset, len, mDebugDir + aecOutAsrName);
                            break;
                        }
                        case AEC_OUT_AUDIO_LINEAR: {
                            String aecOutWakeupName = "/aec_out_linear.pcm";
                            saveOutfile(finalData, finalOffset, len, mDebugDir + aecOutWakeupName);
                            break;
                        }
                        case MIC_SKIP: {
                            String micSkipped = "/mic_skipped.pcm";
                            saveOutfile(finalData, finalOffset, len, mDebugDir + micSkipped);
                            // Each statistic.txt line has the form "count_wm,TYPE,len", for
                            // example "12_3,MIC_SKIP,1024".
                            String micSkippedInfo = String.format(Locale.CHINA, "%s,%s,%d\n"
                                    , ((mStatisticCount + "_" + mCurrentWm)), SAVE_TYPE.MIC_SKIP.name(), len);
                            saveOutfile(micSkippedInfo.getBytes(), 0, micSkippedInfo.length(), mDebugDir + "/statistic.txt");
                            break;
                        }
                        case REF_SKIP: {
                            String refSkipped = "/ref_skipped.pcm";
                            saveOutfile(finalData, finalOffset, len, mDebugDir + refSkipped);
                            String refSkippedInfo = String.format(Locale.CHINA, "%s,%s,%d\n"
                                    , ((mStatisticCount + "_" + mCurrentWm)), SAVE_TYPE.REF_SKIP.name(), len);
                            saveOutfile(refSkippedInfo.getBytes(), 0, refSkippedInfo.length(), mDebugDir + "/statistic.txt");
                            break;
                        }
                        case REF_INSERT: {
                            String refInsertInfo = String.format(Locale.CHINA, "%s,%s,%d\n"
                                    , ((mStatisticCount + "_" + mCurrentWm)), SAVE_TYPE.REF_INSERT.name(), len);
                            saveOutfile(refInsertInfo.getBytes(), 0, refInsertInfo.length(), mDebugDir + "/statistic.txt");
                            break;
                        }
                        case AEC_KWS_AUDIO: {
                            String kwdOutName = "/aec_kwd_out.pcm";
                            saveOutfile(finalData, finalOffset, len, mDebugDir + kwdOutName);
                            break;
                        }
                        case TTS_AUDIO:
                            break;
                        default:
                            break;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    LogUtil.printVoiceLog(TAG, e);
                }
            }
        });
    }

    /**
     * Each call opens the file in append mode and closes it, so dump files grow across packets
     * within one debug folder.
     */
    private void saveOutfile(byte[] data, int off, int len, String fileName) throws FileNotFoundException {
        // A null buffer, zero length or empty name writes nothing.
        if (data == null || len == 0 || TextUtils.isEmpty(fileName)) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileName, true);
            out.write(data, off, len);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.printVoiceLog(TAG, e);
                }
                out = null;
            }
        }
    }

}
