package com.baidu.speech.utils;

public class ArrayUtil {
    public final static String TAG = ArrayUtil.class.getSimpleName();

    /**
     * 内存拷贝
     *
     * @param buffer1    拷贝源
     * @param in_offset  拷贝源起始位置
     * @param buffer2    拷贝目标
     * @param out_offset 拷贝目标起始位置
     * @param len        拷贝长度
     */
    public static void memCopy(byte[] buffer1, int in_offset, byte[] buffer2, int out_offset, int len) {
        // Any null or empty buffer, or a non-positive len, makes this a silent no-op; nothing is
        // copied and no error is reported.
        if (buffer1 == null || buffer2 == null || len <= 0 || buffer1.length == 0 || buffer2.length == 0) {
            return;
        }
        // Copying is all-or-nothing: if either range would run past its array end, no byte is
        // written.
        if (in_offset + len > buffer1.length) {
            return;
        }
        if (out_offset + len > buffer2.length) {
            return;
        }
        for (int idx = 0; idx < len; ++idx) {
            buffer2[out_offset + idx] = buffer1[in_offset + idx];
        }
    }

}
