/*
 * Builds one binary frame in the layout given in the header comment: a 4-byte little-endian
 * length, version byte 3, two reserved bytes left at zero, the type byte at offset 7, then the
 * data.
 */
package com.baidu.speech.core;

import com.baidu.speech.utils.LogUtil;

/*
 * 数据结构
 * | 4 字节 消息体长度(小端, 不含长度 4 字节) | 版本号 | 2 字节保留 | 数据类型 | 数据内容 |
 * | uint32_t                          | uint8_t | 2 * uint8_t | uint8_t  | 不定长   |
 */
public class WSAudioData {
    private static final String TAG = WSAudioData.class.getName();
    public int mType;
    public byte[] mData;
    public boolean mIsLast;

    public WSAudioData(int type, byte[] data, boolean isLast) {
        mType = type;
        mIsLast = isLast;
        // The length counts the 4 header bytes after the length field plus the data. Example: type
        // 9 with empty data gives len 4 and the 8-byte frame 04 00 00 00 03 00 00 09.
        int len = data.length + 4;
        byte[] target = new byte[4];
        target[0] = (byte) (len & 0xFF);
        target[1] = (byte) (len >> 8 & 0xFF);
        target[2] = (byte) (len >> 16 & 0xFF);
        target[3] = (byte) (len >> 24);
        byte[] myType = new byte[1];
        myType[0] = (byte) type;
        byte[] version = new byte[1];
        version[0] = 3;
        mData = new byte[(len + 4)];
        System.arraycopy(target, 0, mData, 0, 4);
        System.arraycopy(version, 0, mData, 4, 1);
        System.arraycopy(myType, 0, mData, 7, 1);
        System.arraycopy(data, 0, mData, 8, data.length);
        LogUtil.d(TAG, "AudioData : mType = " + mType + " | mIsLast = " + mIsLast
                + " | mData length = " + mData.length);
    }
}
