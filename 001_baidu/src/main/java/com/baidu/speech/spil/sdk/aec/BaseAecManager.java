package com.baidu.speech.spil.sdk.aec;

/**
 * Every method here is a no-op default. Callers normally get a concrete manager through
 * getInstance().
 */
public class BaseAecManager {
    // log level
    public static int sLogLevel = -1;
    public static final String TAG = "AecManager";
    protected BaseAecManager() {
        // empty
    }

    public void setRefPrechargeFrame() {
        // empty
    }

    /**
     * 设置参考信号多路时，所选的实际物理ref通道
     * @param refChannel 有效参考信号通道
     */
    public void setRefChannel(int refChannel) {
        // Default ignores the channel.
        return;
    }

    public void restAudioArray() {
        return;
    }

    /**
     * 使用spi aec资源
     * @param aecModelPath  资源文件夹
     * @param isMulti       是否多路
     * @param recordChannel 数据通路
     * @return 初始化成功返回true，否则返回false
     */
    public boolean init(String aecModelPath, boolean isMulti, int recordChannel) {
        // Default reports failure, so callers treat AEC as not initialised unless a subclass
        // overrides this.
        return false;
    }

    public void initSelect() {
        // empty
    }

    public void resetDebug() {
        // empty
    }
    /**
     * 设置日志等级
     *
     * @param logLevel 日志等级
     * @return 0成功；<0失败
     */
    public int setLogLevel(int logLevel) {
        // -11 is the default failure code, matching the "<0 failure" contract.
        return -11;
    }

    /**
     * 获取日志等级
     *
     * @return 日志等级
     */
    public int getLogLevel() {
        // Returns the same -11 failure code, not a real level.
        return -11;
    }

    /**
     * 是否拥有Ref
     * @return true标识有Ref
     */
    public boolean getHaveRef() {
        return false;
    }

    /**
     * 音频数据输入数据端口
     *
     * @param bufferAsr     asr pcm源数据
     * @param bufferWakeup  wakeup pcm源数据
     * @param byteOffset    数据偏移
     * @param byteCount     数据长度
     * @param watermark     水印
     * @param packageIndex  数据包序号
     * @return 处理结果
     */
    public int process(byte[] bufferAsr, byte[] bufferWakeup, int byteOffset, int byteCount, int watermark,
            long packageIndex) {
        // Default returns 0 and leaves the buffers untouched.
        return 0;
    }

    /**
     * 启动识别初始化重置能量值
     * @return  0成功；<0失败
     */
    public int resetEnergyInfo() {
        // -10 is the default failure code for this call.
        return -10;
    }

    /**
     * 获取AEC处理后的能量信息
     */
    public float[] getAecEnergyInfo() {
        // Default returns null, so callers must null-check before reading energies.
        return null;
    }

    /**
     * 获取当前mic信息
     */
    public int getCurrentMicInfo() {
        return 0;
    }

    /**
     * resource need to clean
     */
    public void free() {
        // empty
    }

    /**
     * resource need to clean
     */
    public void freeSelect() {
        // empty
    }

    public int getRefSampleRate() {
        return -1;
    }

    /**
     * get ttsdata
     *
     * @return byte[] return tts data
     */
    public byte[] getTtsData() {
        return null;
    }

    /**
     * 选择可用的mic
     * @param bufferAudio  多路mic原始数据
     * @param bufferRef    参考信号数据
     * @param bufferOut    返回数据的buffer
     * @param channel      通道数
     * @param selectedInfo 选择结果信息
     * @return 处理结果
     */
    public int selectProcess(byte[] bufferAudio,
                             byte[] bufferRef,
                             byte[] bufferOut,
                             int channel,
                             int[] selectedInfo) {
        // -1 means no selection was made; selectedInfo is left unchanged.
        return -1;
    }

    public synchronized int selectProcessByMicInfo(byte[] bufferAudio, byte[] bufferOut, int channel){
        return -1;
    }

    /**
     * 是否默认开启AEC，返回true开启
     */
    public static boolean defaultEnableAec() {
        return true;
    }

    /**
     *
     * @return  impl of AecManager
     *
     */
    public static BaseAecManager getInstance() {
        // Delegates to AecManager's own singleton, so the returned object is always that
        // implementation.
        return AecManager.getInstance();
    }
}
