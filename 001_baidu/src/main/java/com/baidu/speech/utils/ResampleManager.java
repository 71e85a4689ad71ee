/*
 * Resamples interleaved multi-channel 16-bit audio through one native resampler handle per
 * channel. resampleInit must run first; until it does, and after resampleUninit, the other methods
 * return -1 without touching native code. resampleProcess splits the input into one mono stream
 * per channel, converts it to shorts, resamples it natively and interleaves the result back into
 * the output. Every public method is synchronized because they share the handle map and the reused
 * scratch buffers.
 */
package com.baidu.speech.utils;

import com.baidu.speech.aec.util.Utility;
import com.baidu.speech.core.BDSSDKLoader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ResampleManager {

    static {
        // Loading happens when the class is initialized, so the native libraries are present
        // before any native method below can run.
        BDSSDKLoader.loadLibraries();
    }

    private final static String TAG = ResampleManager.class.getSimpleName();
    private boolean hasInit = false;
    /**
     * Keys are channel indexes 0 to mChannel-1. Reset and uninit walk indexes 0 to size-1, so the
     * keys must stay contiguous.
     */
    private Map<Integer, Long> handleMap = new HashMap<>();
    private int mChannel = 1;

    public static native long init(int inRate, int outRate);
    public static native int reset(long handle);
    public static native int process(long handler, short[] inBuffer, short[] outBuffer, int inLength, int outLength);
    public static native int uninit(long handler);

    public synchronized void resampleInit(int channel, int inRate, int outRate){
        // Later calls are ignored until resampleUninit clears the state, so changing rates or
        // channel count needs an uninit first.
        if(hasInit){
            return;
        }
        this.mChannel = channel;
        for(int i = 0; i < mChannel; i++){
            long resampleHandler = init(inRate, outRate);
            handleMap.put(i, resampleHandler);
            LogUtil.i(TAG, "resampleInit: resampleHandler = "  + resampleHandler + " channel = " + i);
        }
        hasInit = true;
    }

    public synchronized int resampleReset(){
        if(!hasInit){
            return -1;
        }
        // Sums the native return codes of all channels.
        int ret = 0;
        for(int i = 0; i < handleMap.size(); i++){
            Long handler = handleMap.get(i);
            if(handler != null){
                ret += reset(handler);
            }
        }
        return ret;
    }

    private byte[] mInMonoBuffer = null;
    private short[] mOutData = null;
    /**
     * 多通道情况，逐个通道将输入数组byte[]转成short[]再传给jni
     * @param inBuffer 输入的语音数据
     * @param outBuffer 输出的数据，各通道重采样后的数据写回其中
     * @return 0，成功，-1失败
     */
    synchronized public int  resampleProcess(byte[] inBuffer, byte[] outBuffer){
        if(!hasInit){
            return -1;
        }
        int lenIn = inBuffer.length;
        // Lengths are split evenly per channel. For example, with 2 channels, a 640-byte input
        // gives 320 bytes per channel (160 samples), and a 1280-byte output gives 640 bytes per
        // channel.
        int lenInMono = lenIn / mChannel;
        int lenOut = outBuffer.length;
        int lenOutMono = lenOut / mChannel;
        for(int i = 0; i < mChannel; i++){
            // The scratch buffers are reused across channels and calls and reallocated only when
            // the per-channel length changes.
            if(mInMonoBuffer == null || mInMonoBuffer.length != lenInMono){
                mInMonoBuffer = new byte[lenInMono];
            }
            Arrays.fill(mInMonoBuffer, (byte) 0);

            AudioUtil.selectMonoAudio(inBuffer, mChannel, mInMonoBuffer, i);
            short[] inData = Utility.byteToShortArray(mInMonoBuffer, 0, mInMonoBuffer.length);

            // Halved because each 16-bit sample takes two bytes, so 640 output bytes per channel
            // give 320 shorts.
            if(mOutData == null || mOutData.length != lenOutMono/2){
                mOutData = new short[lenOutMono/2];
            }
            Arrays.fill(mOutData, (short) 0);

            Long handler = handleMap.get(i);
            if(handler != null){
                process(handler, inData, mOutData, inData.length, mOutData.length);
            }
            byte[] resampleData = Utility.shortToByteArray(mOutData);
            // Writes this channel's resampled bytes into slot i of the interleaved output.
            AudioUtil.insertToMultiAudio(resampleData, i , outBuffer, mChannel);
        }

        return 0;
    }

    synchronized public int resampleUninit(){
        if(!hasInit){
            return -1;
        }

        int ret = 0;
        for(int i = 0; i < handleMap.size(); i++){
            Long handler = handleMap.get(i);
            if(handler != null){
                ret += uninit(handler);
            }
        }
        // Clearing the handles and the flag lets resampleInit create fresh handles on its next
        // call.
        handleMap.clear();
        hasInit = false;
        return ret;
    }

}
