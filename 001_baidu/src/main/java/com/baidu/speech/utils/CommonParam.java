/*
 * Pulls audio and frame watermarks from the shared ring buffer BaseMicInputStream.sDataAsr, which
 * holds S_LENGTH-byte packages within S_DATA_LENGTH bytes. getFrameNum decodes a package's
 * watermark tag through SigCommManager. fetchAsrAudio uses it to count the frames since a start
 * watermark, then copies that span out of the ring, splitting the copy where the ring wraps. It
 * stores a frame number in seqAsrCurrent, which getSeqAsrCurrentFrame returns.
 */
package com.baidu.speech.utils;

import com.baidu.speech.audio.BaseMicInputStream;
import com.baidu.speech.utils.audioproc.SigCommManager;

public class CommonParam {

    public final static String TAG = CommonParam.class.getSimpleName();

    // 总请求url
    public static String REQUEST_URL = "";

    // 代理获取token的url
    public static String AGENT_URL = "";

    public static String TAG_TIME_WP = "[JAVA_LOG_TIME_WP]";
    public static String TAG_TIME_ASR = "[JAVA_LOG_TIME_ASR]";
    public static int TAG_TIME_TYPE_WP = 0;
    public static int TAG_TIME_TYPE_ASR = 1;

    /**
     * Last frame watermark recorded by fetchAsrAudio: first the newest frame, then the frame at
     * the start of the fetched span.
     */
    private static int seqAsrCurrent = 0;
    /**
     * 为ASR取数据
     *
     * @param waterMarkBegin 上次识别结束的，本次识别开始的
     * @param cur_package_index 当前最大的包id
     * @return 获取到的数据
     */
    public static byte[] fetchAsrAudio(int waterMarkBegin, long cur_package_index) {
        if (cur_package_index <= 0) {
            return null;
        }

            // 获取当前帧的水位线
        int curFrameNum = getFrameNum(cur_package_index);
        // 识别需要获取的水位线
        int fetchWm = 0;
        int fetchFrameNum = curFrameNum - waterMarkBegin;
        LogUtil.d(TAG, "fetchAsrAudio beginWm=" + waterMarkBegin + ",curPackageIndex=" + cur_package_index
                + ",curPackage wm=" + curFrameNum + ", fetch wm num: " + fetchFrameNum);
        // 最多3s, 就是3*125帧
        if (fetchFrameNum > 375) {
            // 异常较大
            LogUtil.f(TAG, "fetchAsrAudio fetchFrameNum > 3s");
        }
        // 如果两个点都没有产生，是有问题的
        if (curFrameNum <= 0) {
            return null;
        }
            // Watermarks wrap at 65536, so a begin above the current value means the counter
            // rolled over: begin 65530 and current 6 give 12 frames.
            if (waterMarkBegin < curFrameNum) {
                fetchWm = curFrameNum - waterMarkBegin;
            } else if (waterMarkBegin > curFrameNum){
                // 跨轮求
                fetchWm = 65536 + curFrameNum - waterMarkBegin;
            }
            // waterMarkBegin == curFrameNum 暂时认为没有数据
            // 超过3s则认为超过了
            if (fetchWm * 8 < 3000) {
                // Each frame counts as 8 toward the 3000 limit and as 256 bytes: 10 frames give
                // 2560 bytes, while 375 or more frames give 0 and nothing is fetched.
                fetchWm = fetchWm * 8 * 32;
            } else {
                fetchWm = 0;
            }
            seqAsrCurrent = curFrameNum;

        if (fetchWm > 0) {
            long package_index_temp = cur_package_index - 1;
            // 最新一帧的起始
            long startPos = package_index_temp * BaseMicInputStream.S_LENGTH;

            // 起始就是最老的一帧
            startPos -= fetchWm;
            int packageSize = fetchWm;

            // 防止采样跨界
            // 跨轮求的问题
            startPos = startPos % BaseMicInputStream.S_DATA_LENGTH;
            // The Java remainder keeps the sign of a negative start, so the span is shortened by
            // the part before zero and begins at the ring's start.
            if (startPos < 0) {
                // 出现Bug的情况下（没有发现，但以防万一）
                LogUtil.e(TAG, "size=" + fetchWm + ",startOffset=" + startPos);
                packageSize += startPos;
                startPos = 0;
            }
            // Records the watermark of the package just before the fetched span's start.
            seqAsrCurrent = getFrameNum(startPos / BaseMicInputStream.S_LENGTH);
            byte[] buffer = new byte[packageSize];

            int spos = (int)(startPos % BaseMicInputStream.S_DATA_LENGTH);
            // Positive when the span runs past the ring's end; that many bytes are then copied
            // from the ring's start.
            int secondHalf = spos + packageSize - BaseMicInputStream.S_DATA_LENGTH;
            LogUtil.d(TAG, "fetchAsrAudio size=" + packageSize + ",startOffset=" + startPos + ",seqAsrCurrent=" + seqAsrCurrent
                    + ", secondSize = " + secondHalf);
            if (secondHalf > 0) {            // spos+fetchWm超过循环区长度,跨采集循环区求音频
                System.arraycopy(BaseMicInputStream.sDataAsr, spos, buffer, 0, packageSize - secondHalf);
                System.arraycopy(BaseMicInputStream.sDataAsr, 0, buffer, packageSize - secondHalf, secondHalf);
            } else {
                System.arraycopy(BaseMicInputStream.sDataAsr, spos, buffer, 0, packageSize);
            }
            return buffer;
        } else {
            return null;
        }
    }

    /**
     * 获得帧的watermark
     * @param packageNum package的编号
     * @return frame的watermark
     */
    public static int getFrameNum(long packageNum) {
        if (packageNum < 0) {
            LogUtil.e(TAG, "packageNum is negative:" + packageNum);
            return -1;
        }
        // 获取最后一个frame的wartermask，里边包含了很多信息
        byte[] mWmBuffer = new byte[BaseMicInputStream.S_LENGTH];
        // 先获取最后一帧的首部数据(算上rs，最后一帧的首部位置)
        long startPos = (BaseMicInputStream.S_LENGTH * packageNum) % BaseMicInputStream.S_DATA_LENGTH;
        // 防止采样跨界
        startPos = (startPos - BaseMicInputStream.S_LENGTH + BaseMicInputStream.S_DATA_LENGTH) % BaseMicInputStream.S_DATA_LENGTH;
        // Reads the package that ends at packageNum*S_LENGTH; for index 0 the subtraction wraps to
        // the ring's last package.
        System.arraycopy(BaseMicInputStream.sDataAsr, (int)startPos, mWmBuffer, 0, BaseMicInputStream.S_LENGTH);
        int frameNum = SigCommManager.getInstance().getTagFromPCM(mWmBuffer);
        LogUtil.v(TAG, "getFrameNum packageNum=" + packageNum + ",frameNum=" + frameNum);
        return frameNum;
    }

    public static int getSeqAsrCurrentFrame() {
        return seqAsrCurrent;
    }

    /**
     * 转换用来计算speakid的音频帧
     * 对于普通录音机，就是当前采过帧的末尾
     * 激活唤醒则是在激活唤醒中算
     */
    public static long getCurrentAudioFrame() {
        // Converts the stream's limit in bytes to whole packages, then scales by 3.2 with integer
        // math: 10 packages give 32, one package gives 3.
        long slimit = BaseMicInputStream.getLimit();
        long wakeupPackage = slimit / BaseMicInputStream.S_LENGTH;
        return wakeupPackage * 32 / 10;
    }


    /**
     * 把VAD Sequece转换为backend需要的frame数量
     * 由于16k，8K， 一个seq不一定对应4个Frame，这里统一处理
     */
    public static int changeVADSeqtoFrame(int beamVadSeq) {
        // Scales by 1.25 and wraps at 65536 like the other watermarks: sequence 800 gives 1000,
        // and 60000 gives 75000, reported as 9464.
        int frame = beamVadSeq * 10 / 8;
        // VAD seq也是按正常帧来走的，所以要计算一个水位线
        int realWatermark = frame % 65536;
        LogUtil.d(TAG, "changeVADSeqtoFrame beamVadSeq=" + beamVadSeq + ", frame=" + frame
                + ", realWatermark=" +realWatermark);
        return realWatermark;
    }
}
