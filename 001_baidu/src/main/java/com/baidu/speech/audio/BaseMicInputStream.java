/*
 * Turns one microphone, or a supplied stream, into shared 16 kHz audio that several readers
 * consume independently. The first instance to open starts a background loop, run() calling
 * ready() once per 32 ms frame. Each cycle reads 24 kHz PCM, resamples it, selects or mixes
 * channels, optionally applies echo cancellation and watermarks the ASR frame. It then appends the
 * result to static ASR and wakeup rings, plus a raw 24 kHz mono ring. Each instance keeps its own
 * byte position into the rings and advances it in read(), while static sLimit and sRecordLimit
 * count all bytes ever written. sUsingCount tracks open instances under the class lock; the last
 * close() or stopRecorder() drops the shared source, which ends the loop and clears the rings.
 */
package com.baidu.speech.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Process;
import android.util.Log;

import com.baidu.speech.spil.sdk.aec.BaseAecManager;
import com.baidu.speech.utils.ArrayUtil;
import com.baidu.speech.utils.AudioUtil;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.FileUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.NumUtil;
import com.baidu.speech.utils.ResampleManager;
import com.baidu.speech.utils.Util;
import com.baidu.speech.utils.audioproc.SigCommManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

// SDK 与 业务层的音频通道

/**
 * 设计分层
 * <p>
 * 所有的唤醒和识别都走录音库
 * <p>
 * InnerSourceInputStream 记录录音机
 */
public class BaseMicInputStream extends InputStream implements Runnable {


    private static final String TAG = BaseMicInputStream.class.getSimpleName();
    private static Logger logger = Logger.getLogger(TAG);

    /**
     * 实例类型
     */
    public static final int INSTANCE_WAKEUP = 0;    // 唤醒
    public static final int INSTANCE_ASR = 1;       // 识别
    public static final int INSTANCE_MIC = 2;       // 仅录音



    /**
     * Capture runs at 24 kHz and each frame is resampled to 16 kHz before it reaches the SDK
     * rings.
     */
    private static final int S_RECORD_SAMPLE = 24000;
    private static final int S_SDK_SAMPLE = 16000;

    // 24k 采样下 32ms 的单通道录音数据长度
    private static final int S_RECORD_LENGTH_32MS = 1536;
    // 16k 采样下 32ms 的单通道数据长度
    public static final int S_SDK_LENGTH_32MS = 1024;
    /**
     * S_LENGTH is the package unit for sLimit and every package index: package n starts at byte n
     * * 1024 of the 16 kHz stream (16000 samples/s × 0.032 s × 2 bytes).
     */
    public static final int S_LENGTH = S_SDK_LENGTH_32MS;

    /**
     * 8 ms at 16 kHz is 128 samples of 16-bit PCM, 256 bytes; frame lengths given to the watermark
     * step are expected to be multiples of it.
     */
    public static final int S_LENGTH_8MS = 256;


    // 原始录音环形缓冲区大小
    public static final int S_RECORD_DATA_LENGTH = 3440640;
    // 16k 数据环形缓冲区大小
    public static final int S_DATA_LENGTH = 491520;

    public static final int AUDIO_PACKAGE_SIZE = 256;



    /**
     * 163840 bytes of AudioRecord internal buffer, used only when this class creates the recorder
     * itself.
     */
    private final static int DEFAULT_BUFFER_SIZE = 160 * 1024;

    /**
     * Ring sizes are whole frame counts: 3440640 = 2240 × 1536, about 71.7 s of 24 kHz mono, and
     * 491520 = 480 × 1024, about 15.4 s at 16 kHz; older data is overwritten once the write offset
     * wraps.
     */
    public static byte[] sDataRecordMono = new byte[S_RECORD_DATA_LENGTH];
    /**
     * The ASR and wakeup rings are written at the same offsets each frame, so one position indexes
     * both.
     */
    public static byte[] sDataAsr= new byte[S_DATA_LENGTH];
    public static byte[] sDataWakeup = new byte[S_DATA_LENGTH];

    /**
     * Bytes ever written to the raw mono ring; its remainder modulo the ring size is the next
     * write offset.
     */
    private static long sRecordLimit = 0;
    /**
     * Total bytes written to the 16 kHz rings since the shared source opened; readers compare it
     * with their own position, and it returns to 0 when the source closes or the loop ends.
     */
    private static volatile long sLimit = 0;
    /**
     * Open instances sharing the recording; incremented in the constructor and decremented in
     * close(), both under the class lock.
     */
    private static volatile int sUsingCount;
    /**
     * Set by the recording thread when a frame fails and rethrown by every later read(); cleared
     * when an instance opens or the shared source closes.
     */
    private static IOException throwedException;    // 抛出异常,避免读取已经关闭的

    /**
     * Reports the flag set before the loop is submitted and cleared when the shared source closes.
     */
    public static boolean isRecordRun() {
        return mIsReadingRun;
    }

    public static long getLimit() {
        return sLimit;
    }

    /**
     * Number of complete packages written so far, which is also the index of the next one, e.g.
     * sLimit 5120 gives 5.
     */
    public static long getPkgIndex() {
        return sLimit / S_LENGTH;
    }

    /**
     * -1 without a shared source; otherwise the recorder's audio source, or -1 when no recorder is
     * held.
     */
    public static int getUsingAudioSource(){
        if(sInnerSourceInputStream == null){
            return -1;
        }
        return sInnerSourceInputStream.getAudioSource();
    }


    //InnerSourceInputStream: 录音;

    public static class InnerSourceInputStream {
        private final static String TAG = InnerSourceInputStream.class.getSimpleName();

        /**
         * A null source selects the recorder branch in read() and close().
         */
        private InputStream source;
        /**
         * Static, so the recorder is reachable from getAudioSource without the wrapper; close()
         * releases it and sets it to null.
         */
        private static AudioRecord audioRecorder;

        public int getAudioSource(){
            if(audioRecorder == null){
                return -1;
            }
            return audioRecorder.getAudioSource();
        }


        InnerSourceInputStream(InputStream source) {
            this.source = source;
        }

        /**
         * Stores only the recorder and leaves source null.
         */
        InnerSourceInputStream(AudioRecord audioRecorder) {
            InnerSourceInputStream.audioRecorder = audioRecorder;
        }

        /**
         * Returns the bytes actually read, which may be fewer than the buffer holds. AudioRecord
         * reports errors as negative codes; both those and thrown exceptions become IOException,
         * so ready() treats them as a failed frame.
         */
        public int read(byte[] buffer, boolean isBeam) throws IOException {
            if (null == source) {
                int count = 0;
                try {
                    count = audioRecorder.read(buffer, 0, buffer.length);
                } catch (Exception e) {
                    throw new IOException("recorder error #" + e.getMessage());
                }
                if (count < 0) {
                    throw new IOException("recorder error #" + count);
                }
                return count;
            } else {
                return source.read(buffer);
            }
        }

        /**
         * Undoes what the constructor set up for the shared source: the stream or recorder, the
         * running flag, the resampler and, when enabled, the echo canceller. A failure while
         * releasing the recorder is only logged.
         */
        public void close() throws IOException {
            if (null != source) {
                source.close();
            } else if (audioRecorder != null) {
                try {
                    audioRecorder.release();
                    audioRecorder = null;
                } catch (Exception e) {
                    LogUtil.e(TAG, "AudioRecord closing Exception");
                    e.printStackTrace();
                }
            }

            mIsReadingRun = false;

            if(sResampleManager != null) {
                sResampleManager.resampleUninit();
            }
            if(ConfigUtil.isEnableAEC()) {
                BaseAecManager.getInstance().free();
            }

        }
    }

    /**
     * 线程相关定义
     */
    private static boolean mIsReadingRun = false;
    /**
     * Every instance owns an executor, but only the one that creates the shared source submits
     * run() to it.
     */
    private ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Future of the current recording loop, kept statically so the next opener can wait on it.
     */
    private static Future<?> sRecording;

    /**
     * 自定义
     */
    private int mWmIndex = 0;            // 音频水印数据保存的起始位置 / 对应水印中 index 字段


    /**
     * Work buffers reused by the recording thread across frames; ready() reallocates each when the
     * channel count changes the size it needs.
     */
    private static byte[] sBufferRecord = null;              // 录音数据: 缓存的音频数据

    private static byte[] sBufferRecord16k = null;              // 录音数据: 16k

    private static byte[] sBufferRecordMono = null;              // 录音数据: 单通道

    /**
     * Holds the current 16 kHz frame; in the 4-channel case ready() replaces it with the mixer's
     * output array.
     */
    private static byte[] sBufferAsr = new byte[S_LENGTH];             // asr流程需要保存的数据

    /**
     * Receives a copy of each ASR frame and is passed with it to echo cancellation before going to
     * the wakeup ring.
     */
    private static byte[] sWakeupBuffer = new byte[S_LENGTH];           // wakeup流程需要保存的数据


    /**
     * 实例相关
     */
    private long mPosition;
    /**
     * Chooses the ring read() copies from: INSTANCE_ASR reads the ASR ring, any other type reads
     * the wakeup ring.
     */
    private int mInstanceType = INSTANCE_WAKEUP;
    /**
     * Once set by close(), read() throws.
     */
    private volatile boolean closed;

    private static volatile InnerSourceInputStream sInnerSourceInputStream;
    /**
     * Channel count of the shared capture, fixed when the shared source is created.
     */
    private static int sChannelNum = 1;
    /**
     * Only setContext assigns it; FileUtil uses it to look up the stereo switch.
     */
    private static Context sContext = null;
    private static ResampleManager sResampleManager = null;


    /**
     * startPkgIndex picks where this reader starts in the 16 kHz stream (see position).
     * audioSource and channelConfig matter only when this call creates the shared source. A
     * supplied r must already be recording.
     */
    public BaseMicInputStream(int audioSource, int channelConfig, InputStream source,
                          AudioRecord r, long startPkgIndex, int instanceType, boolean isMulti) throws IOException {

        this.mInstanceType = instanceType;
        //注意,audioRecord 一旦结束,就不能 start,外层 new 若 audioRecord
        // 要改成 读 audioRecord 依赖外层的
        long tmpLimit;

        // The class lock orders creation of the shared source against close() and stopRecorder().
        synchronized (BaseMicInputStream.class) {
            if (null == sInnerSourceInputStream) {
                // A recording opened right after the last close waits for the old recording
                // thread, which clears the rings when it ends.
                try {
                    // A timeout or failure while waiting is only logged, and opening continues.
                    if (sRecording != null) {
                        sRecording.get(2, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    LogUtil.printVoiceLog(TAG, e);
                }
                // The config value takes precedence over the stored one; a value other than 1 or 0
                // leaves the caller's channelConfig unchanged.
                int switchAudioStereo = -1;  // 1:双声道 0:单声道
                if (ConfigUtil.getStereoSwitch() != -1) {
                    switchAudioStereo = ConfigUtil.getStereoSwitch();
                } else {
                    switchAudioStereo = FileUtil.getSwitchAudioStereo(sContext);
                }

                if (switchAudioStereo == 1) {
                    channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                } else if (switchAudioStereo == 0) {
                    channelConfig = AudioFormat.CHANNEL_IN_MONO;
                }

                // The channel count derived from the mask sizes the frame buffers and picks the
                // branch in ready(), which handles 1, 2 and 4.
                sChannelNum = NumUtil.countOnes(channelConfig);
                LogUtil.i(TAG, "sInnerSourceInputStream create, sLimit = " + sLimit + ", source = " + source
                        + ", channelConfig = " + channelConfig + ", mChannelNum = " + sChannelNum
                        + ", switchAudioStereo = " + switchAudioStereo);

                if (null == source) {
                    AudioRecord recorder = r;
                    if (null == recorder) {
                        // 24 kHz, 16-bit PCM; the state check below catches a configuration the
                        // device cannot open, before startRecording is attempted.
                        recorder = new AudioRecord(audioSource, S_RECORD_SAMPLE, channelConfig,
                                AudioFormat.ENCODING_PCM_16BIT, DEFAULT_BUFFER_SIZE);

                        LogUtil.i(TAG, "AudioRecord create, audioSource = "+ audioSource + ", AudioRecord status = " + recorder.getState() + ",sampleRate = " + recorder.getSampleRate());

                        if(recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            recorder.release();
                            throw new IOException("bad recorder,start Recorder failed...");
                        }
                        recorder.startRecording();
                    }

                    // Applies to created and supplied recorders alike; on failure the recorder is
                    // released, the shared source stays null and the count is unchanged.
                    if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        LogUtil.d(TAG, "recorder start failed and release");
                        recorder.release();
                        throw new IOException("recorder start failed, RecordingState="
                                + recorder.getRecordingState());
                    }
                    sInnerSourceInputStream = new InnerSourceInputStream(recorder);

                } else {
                    sInnerSourceInputStream = new InnerSourceInputStream(source);
                }

                // Converts each 24 kHz frame, per channel, to 16 kHz; released again in
                // InnerSourceInputStream.close().
                sResampleManager = new ResampleManager();

                sResampleManager.resampleInit(sChannelNum, S_RECORD_SAMPLE, S_SDK_SAMPLE);
                if(ConfigUtil.isEnableAEC()) {
                    BaseAecManager.getInstance().init(ConfigUtil.getAecModelFile(), isMulti, sChannelNum);
                }

                // The flag, the shared stream and this instance's count are set before the thread
                // starts, so its loop sees a ready source and does not end at once.
                mIsReadingRun = true;
                sUsingCount++;
                sRecording = mThreadExecutor.submit(this);
                // shutdown only refuses further tasks; the submitted loop keeps running, and the
                // thread ends when run() returns.
                mThreadExecutor.shutdown();


            } else {
                // Joining an existing recording only raises the count; the recorder and channel
                // arguments are ignored.
                sUsingCount++;
            }
            // Snapshot of the live edge taken under the lock, so the start position comes from one
            // consistent value.
            tmpLimit = sLimit;
            throwedException = null;       // 之前的正常关闭,ASRPacket, 但是asr重新开启,没有对该值进行设置
        }

        // 根据 startPkgIndex 参数设置读取的开始位置
        position(tmpLimit, startPkgIndex);



        LogUtil.d(TAG, "constructor sLimit: " + sLimit +", tmpLimit: " + tmpLimit
                + ", startPkgIndex: " + startPkgIndex + ", sUsingCount: " + sUsingCount
                + ", sInnerSourceInputStream: " + sInnerSourceInputStream);
    }

    /**
     * Current read position rounded down to a multiple of 4 bytes, e.g. 1030 gives 1028.
     */
    public long position() {
        long p;
        for (p = mPosition; p % 4 != 0; --p) {
        }
        ;
        return p;
    }

    // 设置 初始位置记录
    public BaseMicInputStream position(long p, long startPkgIndex) {
        // Starts at the live edge p and moves back to the requested package only if it is already
        // written. With p 10240, startPkgIndex 3 gives 3072; a negative or not-yet-written index
        // keeps 10240.
        long dstP = p;
        if (dstP < 0) {
            dstP = 0;
            logger.warning("error position: " + p);
        }

        long startIndex = startPkgIndex * S_LENGTH;
        if (startIndex >= 0 && startIndex < dstP) {
            dstP = startIndex;
        }

        // Rounds down to a whole package, e.g. 10500 becomes 10240.
        while (dstP % S_LENGTH != 0) {
            --dstP;
        }

        mPosition = dstP < 0 ? 0 : dstP;

        LogUtil.d(TAG, "audio mills: " + "position: " + dstP);
        logger.info("position to: " + dstP + ", by raw postion: " + p);

        if(Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)){
            logger.info("position to: " + dstP + ", by raw postion: " + p);
        }

        return this;
    }


    // TODO ：若开始帧号已经是实时的，加上len的长度就超过了已录制的数据
    // 需要等待一段时间，此处未考虑
    public static byte[] getWakeupDataByPkg(long startPkg, int len) {
        if (startPkg < 0) {
            startPkg = 0;
        }

        // Returns null unless all len bytes are written. Example: startPkg 479 and len 2048 give
        // offset 490496, which wraps: 1024 bytes come from the ring's end and 1024 from its start.
        long startLimit = startPkg * S_LENGTH;
        if (startLimit + len > sLimit) {    // 将来可能有覆盖的, 未作判断
            return null;
        }

        int readIndex = (int) (startLimit % S_DATA_LENGTH);      // ring的循环开始位置
        byte[] ret = new byte[len];
        if (readIndex + len > S_DATA_LENGTH) {
            int remain = S_DATA_LENGTH - readIndex;
            LogUtil.d(TAG, "read index from wakeup data: " + readIndex + ", remain: " + remain);
            System.arraycopy(sDataWakeup, readIndex, ret, 0, remain);
            System.arraycopy(sDataWakeup, 0, ret, remain, len - remain);
        } else {
            System.arraycopy(sDataWakeup, readIndex, ret, 0, len);
        }

        return ret;
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads are refused; callers must use the array form.
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        // Returns exactly len bytes or 0, never part of a request. A stored capture error is
        // thrown first, and len above one ring length is refused.
        int lenTemp = len;
        if (lenTemp > S_DATA_LENGTH) {
            throw new IOException("buffer too long");
        }
        if (null != throwedException) {
            throw throwedException;
        }

        if (closed) {
            throw new IOException("mic stream closed");
        }
        try {
            // Waits at most about 30 ms for the writer to get len bytes ahead of this reader; if
            // it still has not, 0 is returned and the position is unchanged.
            for (int i = 0; i < 3; i++) {       // 第一次, 应该读不到多大东西。
                if (sLimit - mPosition < lenTemp) {
                    Thread.sleep(10);
                } else {
                    break;
                }
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException("" + e);
        }

        int count = 0;
        if (sLimit - mPosition >= lenTemp) {
            // Example: position 490496 and len 2048 give p 490496, s1 1024 from the ring's end and
            // s2 1024 from its start; the position then becomes 492544.
            int p = (int) (mPosition % S_DATA_LENGTH);// 环形缓冲区中的读取位置
            // 超出缓冲区尾部的部分，从头开始取。

            int s1 = Math.min(lenTemp, S_DATA_LENGTH - p);
            int s2 = lenTemp - s1;

            // Wakeup and mic-only instances both read the wakeup ring.
            if(mInstanceType == INSTANCE_ASR) {
                ArrayUtil.memCopy(sDataAsr, p, buffer, off, s1);
                if (s2 > 0)
                    ArrayUtil.memCopy(sDataAsr, 0, buffer, off + s1, s2);
            } else {
                ArrayUtil.memCopy(sDataWakeup, p, buffer, off, s1);
                if (s2 > 0)
                    ArrayUtil.memCopy(sDataWakeup, 0, buffer, off + s1, s2);
            }
            count = s1 + s2;
            // mPosition keeps growing past the ring size; only its remainder indexes the array.
            mPosition += (s1 + s2);
        }

        return count;
    }

    /**
     * 读取 24000 采样的单通道原始录音数据。
     * @param startPkg 开始帧号
     * @param endPkg 结束帧号
     * @return 录音数据，长度超过缓冲区时返回空数组
     */
    public static byte[] readRecordBuffer(long startPkg, long endPkg) {
        if (startPkg < 0) {
            startPkg = 0;
        }

        // A span longer than the whole ring cannot be returned and yields an empty array.
        if ((endPkg - startPkg) * S_RECORD_LENGTH_32MS > S_RECORD_DATA_LENGTH) {    // 将来可能有覆盖的, 未作判断
            return new byte[0];
        }

        // Package numbers line up with getPkgIndex while each cycle adds 1024 bytes to sLimit,
        // since both rings then advance one 32 ms frame per cycle. Example: packages 10 to 12 give
        // 3072 bytes from offset 15360.
        long startLimit = startPkg * S_RECORD_LENGTH_32MS;

        int len =(int) (endPkg - startPkg) * S_RECORD_LENGTH_32MS;
        int readIndex = (int) (startLimit % S_RECORD_DATA_LENGTH);      // ring的循环开始位置
        byte[] ret = new byte[len];
        if (readIndex + len > S_RECORD_DATA_LENGTH) {
            int remain = S_RECORD_DATA_LENGTH - readIndex;
            LogUtil.d(TAG, "readRecordBuffer read index: " + readIndex + ", remain: " + remain);
            System.arraycopy(sDataRecordMono, readIndex, ret, 0, remain);
            System.arraycopy(sDataRecordMono, 0, ret, remain, len - remain);
        } else {
            System.arraycopy(sDataRecordMono, readIndex, ret, 0, len);
        }

        return ret;
    }


    @Override
    public void close() {
        try {
            // InputStream.close itself does nothing; the shared release below is what matters.
            super.close();
            synchronized (this) {
                // The closed flag, checked under this instance's lock, makes repeated close()
                // calls decrement the count only once.
                if (!closed) {      // 可能被关闭多次
                    synchronized (BaseMicInputStream.class) {       //sInnerSource...

                        // sUsingCount 由外层
                        // 决定什么时候 为0 什么时候为 1

                        sUsingCount--;
                        // Releases the shared source only when this was the last open instance.
                        closeInnerInputStream();
                    }
                    logger.info("close(), sUsingCount=" + sUsingCount
                            + ", sInnerSourceInputStream=" + sInnerSourceInputStream);
                }
                closed = true;
            }
        } catch (IOException e) {
            // If closing throws, the count is forced to 0 so the shared source is released even
            // while other instances are open.
            e.printStackTrace();
            synchronized (this) {
                synchronized (BaseMicInputStream.class) {
                    sUsingCount = 0;        // 被关闭了,
                    closeInnerInputStream();
                }
                logger.info("IOException close(), sUsingCount=" + sUsingCount
                        + ", sInnerSourceInputStream=" + sInnerSourceInputStream);
                closed = true;

            }

        }

    }

    private void closeInnerInputStream() {
        // Runs with the class lock held. Besides closing the source, it resets both byte counters
        // and the stored error, so the next opener starts at package 0.
        if (0 == sUsingCount &&     // sInnerSourceInputStream != null,前置条件是当前未关闭
                        sInnerSourceInputStream != null) {
            logger.info("synchronized close(), sUsingCount=" + sUsingCount
                    + ", sInnerSourceInputStream=" + sInnerSourceInputStream);

            try {
                sInnerSourceInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            sInnerSourceInputStream = null;     // 不妨碍下次new的时候使用
            sLimit = 0;
            sRecordLimit = 0;
            throwedException = null;

        }
    }


    /**
     * 录音线程：持续读取录音数据写入环形缓冲区，sLimit 随之增长。
     */

    @Override
    public void run() {

        // Name and urgent audio priority apply to the executor thread running this loop.
        Thread.currentThread().setName("sdk_rd_is_read");
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        LogUtil.d(TAG, "record run");

        long currentTime = System.currentTimeMillis();
        // Runs until every instance has closed or stopRecorder dropped the shared source; a failed
        // read is stored for readers and the loop keeps going.
        while (sUsingCount > 0 && sInnerSourceInputStream != null) {
            try {
                ready(currentTime);
            } catch (IOException e) {
                throwedException = e;
                e.printStackTrace();
                LogUtil.e(TAG, "run IOException");
            }
        }

        // Reached after the last close or stopRecorder; zeroing the counters here makes a later
        // recording start at package 0.
        sLimit = 0;
        sRecordLimit = 0;
        //将缓存区数据刷新，预防唤醒监听拿到旧数据
        Arrays.fill(sDataAsr, (byte) 0);
        Arrays.fill(sDataWakeup, (byte) 0);
        Arrays.fill(sDataRecordMono, (byte) 0);
    }


    /**
     * One 32 ms cycle: read a 24 kHz frame, resample, pick or mix channels, optional echo
     * cancellation, watermark, then append to the rings. currentTime is the loop's start time and
     * only names debug files.
     */
    private void ready(long currentTime) throws IOException {
        if(sInnerSourceInputStream == null)
            return;

        int realLen = 0;

        // 1.录音
        if (sBufferRecord == null || sBufferRecord.length != S_RECORD_LENGTH_32MS * sChannelNum)
            sBufferRecord = new byte[S_RECORD_LENGTH_32MS * sChannelNum];
        // Zeroing first means a short read leaves the rest of the frame silent, because the full
        // buffer is processed.
        Arrays.fill(sBufferRecord, (byte) 0);

        try {
            realLen = sInnerSourceInputStream.read(sBufferRecord, false);
        } catch(IOException e) {
            LogUtil.e(TAG, "AudioRecorder ready IOException: " + e.getMessage());
            // 产生Exception,一般是 Recorder Dead状态的情况, 静音，录音为0表明状态出错了
            realLen =  -1000;
            e.printStackTrace();
        }
        long recordTime = System.currentTimeMillis();

        // An empty read and the -1000 set on an exception both end the cycle here; run() stores
        // the IOException for readers and calls ready() again.
        if (realLen <= 0) {
            LogUtil.e(TAG, "AudioRecorder read buffer error " + " realLen: " + realLen);
            // 针对业务层做出对应处理
            // 表示需要进行异常处理
            throw new IOException("AudioRecorder No Data Error, len: " + realLen);

        } else {
            if(ConfigUtil.getDebugPath().length() > 0) {
                Util.saveDebugAudio(sBufferRecord,
                        ConfigUtil.getDebugPath(), "mic_audio_record_" + S_RECORD_SAMPLE + "_" + currentTime + ".pcm");
            }
        }


        //sample_rate 降采样16k
        if(sBufferRecord16k == null || sBufferRecord16k.length != S_LENGTH * sChannelNum){
            // 1024 bytes per channel, e.g. 2048 for stereo.
            sBufferRecord16k = new byte[S_LENGTH * sChannelNum];
        }
        Arrays.fill(sBufferRecord16k, (byte) 0);
        if(sResampleManager != null) {
            sResampleManager.resampleProcess(sBufferRecord, sBufferRecord16k);
        }
        if(ConfigUtil.getDebugPath().length() > 0) {
            Util.saveDebugAudio(sBufferRecord16k, ConfigUtil.getDebugPath(), "mic_resample.pcm");
        }


        //单通道
        if(sBufferRecordMono == null || sBufferRecordMono.length != S_RECORD_LENGTH_32MS){
            // One channel of 24 kHz audio per frame, 1536 bytes, the unit written to the raw ring.
            sBufferRecordMono = new byte[S_RECORD_LENGTH_32MS];
        }

        Arrays.fill(sBufferRecordMono, (byte) 0);

        //2 通道选择
        if (sChannelNum == 2) {
            // With two channels the echo-cancellation manager chooses the ASR frame from the 16
            // kHz data, given the current playback data, and fills the 24 kHz mono frame from the
            // raw capture.
            byte[] streamPlayout = BaseAecManager.getInstance().getTtsData();
            int[] selectedInfo = new int[1];
            BaseAecManager.getInstance().selectProcess(sBufferRecord16k, streamPlayout, sBufferAsr, 2, selectedInfo);
            BaseAecManager.getInstance().selectProcessByMicInfo(sBufferRecord, sBufferRecordMono, 2);
            LogUtil.v(TAG, "AudioRecorder read selectedInfo: " + selectedInfo[0]);
            realLen = sBufferAsr.length;
        } else if (sChannelNum == 4){
            // 4通道混合
            sBufferAsr = AudioUtil.mixInterleavedAudio(sBufferRecord16k, sChannelNum, 2);
            realLen = sBufferAsr.length;

        } else if (sChannelNum == 1){
            // 单通道
            ArrayUtil.memCopy(sBufferRecord16k, 0, sBufferAsr, 0, S_LENGTH);
            ArrayUtil.memCopy(sBufferRecord, 0, sBufferRecordMono, 0, sBufferRecordMono.length);
            realLen = sBufferAsr.length;
        }

        // Copies the ASR frame to the wakeup buffer before echo cancellation and watermarking.
        ArrayUtil.memCopy(sBufferAsr, 0, sWakeupBuffer, 0, S_LENGTH);
        //3 aec 处理
        if(ConfigUtil.isEnableAEC()) {
            // sLimit / S_LENGTH is the index of the frame about to be written.
            BaseAecManager.getInstance().process(sBufferAsr, sWakeupBuffer, 0, realLen, mWmIndex, sLimit / S_LENGTH);
        }

        //4 添加水印，更新 wmIndex
        addWatermarkToPcm(sBufferAsr, sWakeupBuffer, 0, realLen);


       //5 保存每一步的处理结果,可选可控可移除
        if(ConfigUtil.getDebugPath().length() > 0) {
            Util.saveDebugAudio(sBufferAsr, ConfigUtil.getDebugPath(), "mic_out_asr_wm.pcm");
            Util.saveDebugAudio(sWakeupBuffer, ConfigUtil.getDebugPath(), "mic_out_wakeup_wm.pcm");
        }

        long aecOutTime = System.currentTimeMillis();
        LogUtil.v(TAG, "[socket test] java mWmIndex: " + (mWmIndex - 4) +"time: "+ aecOutTime + ", aecDiff: " + (aecOutTime -recordTime));

        //6. 写入环形缓冲区

        int lmt = (int) (sLimit % sDataAsr.length); //偏移量
        // count1 bytes fill up to the ring's end and count2 continue at offset 0; while every
        // frame is 1024 bytes, the 480-frame ring never splits one.
        int count1 = Math.min(sDataAsr.length - lmt, sBufferAsr.length);
        int count2 = sBufferAsr.length - count1;
        if (count1 > 0 && lmt >= 0) {
            ArrayUtil.memCopy(sBufferAsr, 0, sDataAsr, lmt, count1);
            ArrayUtil.memCopy(sWakeupBuffer, 0, sDataWakeup, lmt, count1);
        }

        if (count2 > 0) {
            ArrayUtil.memCopy(sBufferAsr, 0, sDataAsr, 0, count2);
            ArrayUtil.memCopy(sWakeupBuffer, 0, sDataWakeup, 0, count2);
        }

        // sLimit advances only after both rings hold the frame; since it is volatile, a reader
        // that sees the new value also sees the copied bytes.
        sLimit += realLen;

        // 记录原始单通道录音
        int lmtRecord = (int) (sRecordLimit % sDataRecordMono.length); //偏移量
        // The raw mono ring is written the same way and always advances by 1536 bytes per cycle,
        // regardless of realLen.
        int countRecord1 = Math.min(sDataRecordMono.length - lmtRecord, sBufferRecordMono.length);
        int countRecord2 = sBufferRecordMono.length - countRecord1;
        if (countRecord1 > 0 && lmtRecord >= 0) {
            ArrayUtil.memCopy(sBufferRecordMono, 0, sDataRecordMono, lmtRecord, countRecord1);
        }

        if (countRecord2 > 0) {
            ArrayUtil.memCopy(sBufferRecordMono, 0, sDataRecordMono, 0, countRecord2);
        }

        sRecordLimit += sBufferRecordMono.length;



    }

    /**
     * 给 asr 音频数据添加水印
     *
     * @param asrAudioData asr 音频数据
     * @param wpAudioData 唤醒音频数据
     * @param startIndex 起始 index
     * @param length 数据 size
     */
    private void addWatermarkToPcm(byte[] asrAudioData, byte[] wpAudioData, int startIndex, int length) {

        // A length that is not a whole number of 8 ms blocks is only logged; tagging still runs.
        if (length % S_LENGTH_8MS > 0) {
            LogUtil.e(TAG, "addWatermarkToPcm error, audioData len: " + length);
        }

        // Tags the ASR frame through SigCommManager, which returns the index to continue from; the
        // index lives on the instance whose run() drives the loop.
        mWmIndex = SigCommManager.getInstance().addTagToPcmCycle(asrAudioData, mWmIndex);

        LogUtil.d(TAG, "record wmIndex:" + mWmIndex);
    }


    /**
     * Drops the shared source first so run() ends, then closes it. Returns 0 on success, and -1
     * when nothing was open or closing failed. sUsingCount is left unchanged.
     */
    public static int stopRecorder() {
        synchronized (BaseMicInputStream.class) {
            InnerSourceInputStream sInterInnerSourceInputStream = sInnerSourceInputStream;
            if (sInterInnerSourceInputStream == null)
                return -1;
            // The recording loop ends and the next instance opens a new recorder.
            sInnerSourceInputStream = null;
            try {
                LogUtil.i(TAG, "[stopRecorder] close");

                sInterInnerSourceInputStream.close();

            } catch (IOException e) {
                e.printStackTrace();

                return -1;
            }
            return 0;
        }
    }

    public static void setContext(Context context) {
        if (context != null) {
            // Keeping the application context avoids holding on to an activity.
            sContext = context.getApplicationContext();
        }
    }


    public static int getChannelNum() {
        return sChannelNum;
    }

}
