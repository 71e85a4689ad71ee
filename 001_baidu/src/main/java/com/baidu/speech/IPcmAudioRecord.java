package com.baidu.speech;

/**
 * Audio source used in place of a recorder; read follows the usual contract of filling the buffer
 * from offsetInBytes and returning the byte count.
 */
public interface IPcmAudioRecord {
    /**
     * 开始录音
     */
    void startRecording();

    /**
     * 释放录音的资源
     */
    void release();

    /**
     * 读取数据
     * @param buffer 读取数据的 byte 数据
     * @param offsetInBytes 偏移长度
     * @param sizeInBytes 读取数据的长度
     * @return 返回读取到的数据的字节数
     */
    int read(byte[] buffer, int offsetInBytes, int sizeInBytes);

    /**
     * 获取是测试模式
     * @return 测试模式是或否
     */
    boolean getNormalTest();

    /**
     * 设置为测试模式
     * @param normalTest boolean类型
     */
    void setNormalTest(boolean normalTest);

}
