/*
 * Holds played-back reference audio for AEC in one static cycle buffer read through one shared
 * reader. Writes store the bytes and record the length, TTS index, timestamp, feature and write
 * position of the last package. reset(long) uses those values to move the reader back to the point
 * where a recording started. reset(String) clears everything. Only the singleton, which registers
 * itself at construction, accepts writes. resample converts a non-16000 buffer once the rate has
 * changed.
 */
package com.baidu.speech.spil.sdk.aec;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.aec.util.CycleBuffer;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.ResampleManager;
import com.baidu.speech.utils.audioproc.SigCommManager;

import java.util.Arrays;

/**
 *  aec算法需要将播放的音频数据存储在内存中的类。
 */
public class PlayCache {

    private static final String TAG = "BD>PlayCache";

    /**
     * 采样率
     */
    public static final int S_REF_SAMPLE_RATE = 16000;

    /** 需要保存的最大音频长度 */
    private static int cycleBufferSize = 983040;

    /** 保存的音频数据池 */
    public static CycleBuffer cycleBuffer = new CycleBuffer(cycleBufferSize, "ref");

    /**
     * The only reader over cycleBuffer; both reset overloads reposition it.
     */
    public static CycleBuffer.CycleReader readerCall = cycleBuffer.reader();

    /** 标记当前是否有音频数据写入消息。 */
    public static boolean isPlay = false;

    /**
     * Set to true at construction and by reset(String).
     */
    public static boolean isFirstData = false;

    /**
     * Byte length of the most recent write; reset(long) uses it as the last package length.
     */
    private static int writeLen = 0;

    /**
     * Holds -1 after writeLast and Integer.MAX_VALUE after the public write.
     */
    private static int curTtsIndex = 0;

    /**
     * The value cycleBuffer.write returned; reset(long) treats a value of zero or less as nothing
     * to realign.
     */
    private static int currentPosition = 0;

    /**
     * write compares against this, so any other instance's data is dropped.
     */
    private static PlayCache workingPlayCache;

    private static long playCurrentTime;

    /**
     * Both public write paths pass 0, so this stays 0 after any write.
     */
    private static int audioFeature;

    /**
     * The holder class initializes on the first getInstance call, and the JVM's class
     * initialization guarantees a single instance.
     */
    private static class SingletonHolder {
        private final static PlayCache INSTANCE = new PlayCache();
    }

    public static PlayCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Field initializers run before this body, so the rate is still 16000 and
     * createResampleInstance creates nothing.
     */
    private PlayCache() {
        LogUtil.d(TAG, "new PlayCache");
        workingPlayCache = this;
        isFirstData = true;
        createResampleInstance();
    }

    /** 采样率 */
    private int mCurrentSampleRate = 16000;

    private ResampleManager mResampleManager = null;

    /**
     * The old resampler is uninitialized before it is replaced; nothing is created while the rate
     * equals 16000.
     */
    private void createResampleInstance() {
        if (mCurrentSampleRate != S_REF_SAMPLE_RATE) {
            if (mResampleManager != null) {
                mResampleManager.resampleUninit();
            }
            mResampleManager = new ResampleManager();
            mResampleManager.resampleInit(1, mCurrentSampleRate, S_REF_SAMPLE_RATE);
        }
    }


    /**
     * A scratch buffer reused across resample calls and reallocated only when the output length
     * changes.
     */
    private byte[] mBufferResample = null;

    /**
     * ttsIndex -1 marks the last package and, since its absolute value is 1, also takes the reset
     * branch.
     */
    public void writeLast(byte[] buffer, int offset, int length, int sample, long currentTime) {
        write(buffer, offset, length, sample, currentTime, -1, 0);
    }

    /**
     * 将音频数据写入缓存池
     *
     * @param buffer
     *            写入数据
     * @param length
     *            写入数据长度
     */
    private void write(byte[] buffer, int offset, int length, int sample, long currentTime, int ttsIndex, int feature) {
        if (this != workingPlayCache) {
            LogUtil.e(TAG, "bad PlayCache instance or len error: " + length);
            return;
        }

        if (length == 0) {
            sample = -1;
            LogUtil.e(TAG, "len error: " + length + ", sample: " + sample);
            return;
        }

        // Only used for logging.
        boolean isLastPackage = ttsIndex <= 0;
        if (isLastPackage) {
            LogUtil.i(TAG, "write isLastPackage ttsIndex: " + ttsIndex);
        }

        // This reset() overload only logs.
        if (Math.abs(ttsIndex) == 1 || mCurrentSampleRate != sample) {
            LogUtil.i(TAG, "first package or sample rate changed, before: " + mCurrentSampleRate + ", now: " + sample);
            reset();
        }

        // A non-positive sample never replaces the current rate.
        if (sample > 0 && mCurrentSampleRate != sample) {
            LogUtil.i(TAG, "write sample changed, before: " + mCurrentSampleRate + ", now: " + sample);
            mCurrentSampleRate = sample;
            createResampleInstance();
        }

        writeLen = length;
        curTtsIndex = ttsIndex;
        playCurrentTime = currentTime;
        audioFeature = feature;

        LogUtil.v(TAG, "write thread name: " + Thread.currentThread().getName() + ", ref sample: " + sample + ", off: "
                + offset + ", len: " + length + ", ttsIndex: " + ttsIndex + ", wm: "
                + SigCommManager.getInstance().getTagFromPCM(buffer) + ", currentTime: " + currentTime + ", feature: "
                + feature);
        // A negative length skips storing, though the metadata above has already been updated.
        if (cycleBuffer != null && length > 0) {
            isPlay = true;
            currentPosition = cycleBuffer.write(buffer, offset, length);
            LogUtil.d(TAG, "write currentPosition: " + currentPosition);
        }
    }

    public void write(byte[] buffer, int offset, int length, int sample, long currentTime) {
        write(buffer, offset, length, sample, currentTime, Integer.MAX_VALUE, 0);
    }

    /**
     * Returns without touching outBuffer at 16000 Hz, on null buffers, or when no resampler
     * exists.
     */
    public void resample(int sample, byte[] inBuffer, byte[] outBuffer) {
        if (S_REF_SAMPLE_RATE == sample || inBuffer == null || outBuffer == null) {
            return;
        }
        LogUtil.v(TAG, "resample sample: " + sample);
        int lenIn = inBuffer.length;
        int lenOut = outBuffer.length;

        if (mResampleManager != null) {
            if (mBufferResample == null || mBufferResample.length != lenOut) {
                mBufferResample = new byte[lenOut];
            }
            // Zeroing makes any bytes the resampler does not fill come out as silence.
            Arrays.fill(mBufferResample, (byte) 0);
            mResampleManager.resampleProcess(inBuffer, mBufferResample);
            System.arraycopy(mBufferResample, 0, outBuffer, 0, mBufferResample.length);
        }
    }

    /**
     * 根据识别开始的时间调整参考信号的读取位置
     *
     * @param recordStartTime 识别开始的时间戳
     */
    public void reset(long recordStartTime) {
        if (currentPosition <= 0) {
            return;
        }
        // Example at 16000 Hz: time 50 gives 50*16*2 = 1600 bytes, and with writeLen 3200 the
        // surplus is 1600.
        int time = (int) (recordStartTime - playCurrentTime);
        int playOffsetTime = time * (mCurrentSampleRate / 1000) * 2;
        int lastPackageTtsLength = writeLen;
        int surplusPlayTime = lastPackageTtsLength - playOffsetTime;
        LogUtil.d(TAG, "time:" + time + ", playOffsetTime:" + playOffsetTime
                + ", surplusPlayTime:" + surplusPlayTime + ", lastPackageTtsLength:" + lastPackageTtsLength);
        if (surplusPlayTime > 0) {
            LogUtil.d(TAG, "reset currentPosition: " + currentPosition);
            int position = -1;
            // Wraps below zero: with currentPosition 1000 and surplus 1600, position = 983040 -
            // 600 = 982440.
            if (currentPosition - surplusPlayTime < 0) {
                position = cycleBufferSize - (surplusPlayTime - currentPosition);
            } else {
                position = currentPosition - surplusPlayTime;
            }
            // Applies the same per-time conversion to 132: at 16000 Hz this is 4224 bytes, so
            // 982440 becomes 978216.
            int playOffset = 132 * (mCurrentSampleRate / 1000) * 2;
            // A negative result wraps to the buffer tail only when getLimit exceeds
            // cycleBufferSize; otherwise it clamps to 0.
            if (position - playOffset < 0) {
                if (cycleBuffer.getLimit() > cycleBufferSize) {
                    position = cycleBufferSize + (position - playOffset);
                } else {
                    position = 0;
                }
            } else {
                position = position - playOffset;
            }
            readerCall.setPosition(position);
            LogUtil.d(TAG, "reset setPosition: " + position);
        } else {
            // The recording started after the last package would have finished playing, so the
            // whole cache is discarded.
            reset("inner");
        }
    }

    public void close() {
        LogUtil.d(TAG, "close");
    }

    public void reset() {
        LogUtil.d(TAG, "reset");
    }

    /**
     * Clears the buffer and rewinds the shared reader, so currentPosition 0 makes later
     * reset(long) calls return early until new data arrives.
     */
    public void reset(String source) {
        cycleBuffer.reset();
        readerCall.setPosition(0L);
        currentPosition = 0;
        isPlay = false;
        isFirstData = true;
        LogUtil.d(TAG, "reset source: " + source);
    }

    public static long getCurrentPosition() {
        return currentPosition;
    }

    public int getSampleRate() {
        return mCurrentSampleRate;
    }

    /**
     * Only the source "recorder" changes the rate, and no resampler is created here.
     */
    public void setSampleRate(int sampleRate, String source) {
        if (!TextUtils.isEmpty(source) && "recorder".equals(source)) {
            Log.d(TAG, "setSampleRate only for test, sampleRate: " + sampleRate);
            mCurrentSampleRate = sampleRate;
        }
    }

    public int getCurTtsIndex() {
        return curTtsIndex;
    }

    public int getAudioFeature() {
        return audioFeature;
    }

}
