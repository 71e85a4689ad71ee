/*
 * Lazily created singleton wrapping a native high-pass filter. init and free bracket the native
 * state once each, guarded by the hasInit flag. process converts little-endian 16-bit PCM bytes to
 * shorts, filters them in place through the native call, and converts them back. Both conversions
 * reuse per-instance buffers that are reallocated only when the sample count changes. processDrc
 * is a separate path that splits PCM into 256-byte blocks and runs each block through
 * ProcessAudioManager.
 */
package com.baidu.speech.utils.audioproc;

import com.baidu.speech.easr.HPFProcessJni;
import com.baidu.speech.process.ProcessAudioManager;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.aec.util.Utility;

public final class HPFManager {
    private final static String TAG = HPFManager.class.getSimpleName();
    private volatile static HPFManager mInstance;
    private boolean hasInit = false;
    private boolean enableHpf = false;
    private HPFManager() {
    }

    /**
     * Double-checked locking on the volatile field ensures only one instance is created, even when
     * several threads make the first call at once.
     */
    public static HPFManager getInstance() {
        if (null == mInstance) {
            synchronized (HPFManager.class) {
                if (null == mInstance) {
                    mInstance = new HPFManager();
                }
            }
        }
        return mInstance;
    }

    public void setEnableHpf(boolean enableHpf) {
        this.enableHpf = enableHpf;
    }

    public boolean getEnableHpf() {
        return enableHpf;
    }

    public void init() {
        LogUtil.i(TAG, "[init]hasInit = " + hasInit);
        // Repeat calls do nothing until free clears the flag, so the native init runs once per
        // init/free pair.
        if (hasInit) {
            return;
        }
        HPFProcessJni.HPFInit();
        hasInit = true;
    }

    public void reset() {
        HPFProcessJni.HPFReset();
    }

    public byte[] process(byte[] data) {
        // An odd trailing byte is dropped by the conversion, so a 5-byte input gives 2 samples and
        // a 4-byte result.
        short[] tempBufferShort = byteArrayToShortArraySmallEnd(data);

        HPFProcessJni.HPFProcess(tempBufferShort, tempBufferShort.length);
        // The returned array is this instance's reused byte buffer, so the next process call with
        // the same sample count overwrites its contents.
        return shortArrayToByteArraySmallEnd(tempBufferShort);
    }

    public void free() {
        LogUtil.i(TAG, "[free]hasInit = " + hasInit);
        if (!hasInit) {
            return;
        }
        HPFProcessJni.HPFUninit();
        hasInit = false;
    }

    /***
     * short -> byte 小端
     */
    private byte[] byteArray = null;
    private byte[] shortArrayToByteArraySmallEnd(short[] shortArray) {
        int shortArraySize = shortArray.length;
        if (byteArray == null || byteArray.length != shortArraySize * 2) {
            byteArray = new byte[shortArraySize * 2];
        }
        for (int i = 0; i < shortArraySize; i++) {
            // [0xfff1] & [1111 1111 0000 0000] -> [1111 1111 0000 0000]
            short dataH = (short) (shortArray[i] & (0xff00 & 0xffff));
            // [0xfff1] & [0000 0000 1111 1111] -> [0000 0000 1111 0001]
            short dataL = (short) (shortArray[i] & (0x00ff & 0xffff));

            // Writes the low byte first; for sample 0xFFF1, byte 2i is 0xF1 and byte 2i+1 is 0xFF.
            byteArray[2 * i] = (byte)(dataL & 0xff);
            byteArray[2 * i + 1] = (byte)(((dataH >> 8) & 0xff));
        }
        return byteArray;
    }

    /***
     * byte -> short 小端
     */
    private short[] shortArray = null;
    private short[] byteArrayToShortArraySmallEnd(byte[] byteArray) {
        int shortArraySize = byteArray.length / 2;
        if (shortArray == null || shortArray.length != shortArraySize) {
            shortArray = new short[shortArraySize];
        }
        for (int i = 0; i < shortArraySize; i++) {
            // [11110001]
            short dataL = (short) (byteArray[2 * i] & 0x00ff);
            // [10000000]
            short dataH = (short) (byteArray[2 * i + 1] & 0x00ff);

            // [1000000011110001]
            shortArray[i] = (short) ((dataH << 8) | dataL);
        }
        return shortArray;
    }

    /***
     * 按256字节分块对音频PCM数据进行DRC处理
     */
    public byte[] processDrc(byte[] bufferLeft, int off, int len) {
        LogUtil.e(TAG, "processDrc  en : " + len + " off:" + off);
        float result = -1;
        int arrayLength = 256;
        byte[] outResultTmp = new byte[len];
        short[] outArray = new short[arrayLength/2];//用于存放处理过后的音频数据
        short[] wakeup = new short[arrayLength/2];
        try {
            // Only whole 256-byte blocks are processed; for len 600, two blocks fill bytes 0-511
            // and output bytes 512-599 stay zero.
            for(int count = 0; count < (len / arrayLength); count ++) {
                short[] input = Utility.byteToShortArray(bufferLeft, off + count * arrayLength, arrayLength);
                // Each 128-sample block is converted and run on its own; result keeps only the
                // last block's return value, which is what gets logged.
                result = ProcessAudioManager.getInstance().run(input, wakeup, outArray);

                byte[] outResult = Utility.shortToByteArray(outArray);
                System.arraycopy(outResult, 0, outResultTmp, count * arrayLength, arrayLength);
            }
        }catch (Exception e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }

        LogUtil.e(TAG, "processDrc  result: " + result);
        return outResultTmp;
    }
}
