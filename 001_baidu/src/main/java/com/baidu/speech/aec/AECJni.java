package com.baidu.speech.aec;

/**
 * <p>语音模块AEC数据预处理</p>
 */

public class AECJni {
    /**
     * 加载本地库houyi_aec和BaiduSpeechAEC
     */
    static {
        // If either library fails to load, the error is only printed and the class still
        // initializes; a later native call then fails.
        synchronized (AECJni.class) {
            try {
                System.loadLibrary("houyi_aec");
                // houyi_aec is loaded first, ahead of BaiduSpeechAEC.
                System.loadLibrary("BaiduSpeechAEC");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private AECJni() {
        //不构造
    }

    /**
     * AEC初试化，创建AEC对象
     * @param md5 license验证文件md5，目前无效
     * @param para_set 模式选择，目前无效
     * @param select_mode 选择处理算法，目前无效
     * @param four_mic 是否四麦，目前无效
     * @param record 是否录制
     * @return AEC句柄handle，AEC_ERROR时错误
     */
    public static synchronized native long init(String md5, int para_set, int select_mode, boolean four_mic, boolean record);

    /**
     * AEC无效
     * @return 无
     */
    public static synchronized native int reset(long handle);

    /**
     * 设置AEC调试文件log的详细程度
     * @param handle AE对象句柄
     * @param verbosity 调试程度
     * - 0 无log
     * - 1 只输出关键信息
     * - 2 详细输出log
     * @return 0 成功; -1 失败
     */
    public static synchronized native int setLogLevel(long handle, int verbosity);

    /**
     * 获取AEC调试文件log的详细程度
     * @param handle AE对象句柄
     * @return 返回调试log级别
     *  - 0 无log
     *  - 1 只输出关键信息 (默认的级别)
     *  - 2 详细输出log
     */
    public static synchronized native int getLogLevel(long handle);

    /**
     * 重置AEC参数（多通道时输出能量）
     * @param handle AE对象句柄
     * @param energy 多通道下各个通道能量，每个通道一个值
     * @return 0 成功， -1 失败
     */
    public static synchronized native int resetEnergyInfo(long handle, float energy[]);

    /**
     * AEC数据输出，从每次一次型入5ms记录进行AEC计算
     * @param handle AEC句柄handle
     * @param mic 第一次输入的MIC数据
     * @param ref 回采数据，目前只是io.put,不作为依据
     * @param modelOut 无
     * @param frame_size 长度，目前只能输入为80个点，单位为短整型，5ms数据
     * @param energy 无效
     * @param filter_level VAD相关，无效
     * @param version AEC调试文件名版本，每次不同，不同的effect.id对应于不同的log文件，会在前一个log上覆盖
     * @return 无效
     *
     */
    public static synchronized native int process(long handle, short mic[], short ref[], short linearOut[], short modelOut[], int frame_size, float energy[], int filter_level, int version);
    /**
     * 无效
     */
    public static native int getApmParam(int modeIndex, int[] delayParams);

    /**
     * 关闭AEC对象
     * @param handle AEC句柄handle
     * @return 0 成功 -1 失败
     */
    public static synchronized native int free(long handle);

    /**
     * 无效
     */
    public static synchronized native long selectInit();

    /**
     * 无效
     */
    public static synchronized native int selectFree(long handle);

    /**
     * 无效
     */
    public static synchronized native int selectProcess(long handle, short mic0[], short mic1[], short ref[], int outSelectMic[], int curMicInfo, int micLen, int refLen, short out[]);
}
