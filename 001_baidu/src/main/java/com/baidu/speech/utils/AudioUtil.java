package com.baidu.speech.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioUtil {
    public final static String TAG = AudioUtil.class.getSimpleName();

    /**
     * 选取一路通道，输出mono（16bit）
     *
     * @param buffer       输入内存
     * @param channel      输入内存的通道数
     * @param buffer_out   输出内存
     * @param channel_sel  选择输出的通道
     */
    public static void selectMonoAudio(byte[] buffer, int channel, byte[] buffer_out, int channel_sel) {
        // Only channel_sel >= channel is rejected, so a negative channel_sel is not caught here.
        if (buffer == null|| buffer_out == null || channel_sel >= channel) {
            LogUtil.e(TAG, "selectMonoAudio buffer or channel error! channel: " + channel);
            return;
        }
        final int len = buffer.length;
        final int len_out = buffer_out.length;
        // Input must be exactly channel times the output length, e.g. 4 channels with 640 output
        // bytes needs 2560 input bytes.
        if (len == 0 || len != len_out * channel) {
            LogUtil.e(TAG, "selectMonoAudio len error: " + len + ", " + len_out + ", " + len_out);
            return;
        }

        // With one channel the input and output sizes are equal, so this is a straight copy.
        if (channel < 2) {
            System.arraycopy(buffer, 0, buffer_out, 0, len);
        } else {
            // Each 16-bit frame of the selected channel sits at byte channel_sel*2 plus 2*channel
            // per step, e.g. channel_sel 1 of 4 reads bytes 2,3 then 10,11.
            for (int in_offset = channel_sel * 2, out_offset = 0;
                    out_offset + 1 < len_out && in_offset + 1 < len;
                    in_offset += 2 * channel, out_offset += 2) {
                buffer_out[out_offset] = buffer[in_offset];
                buffer_out[out_offset + 1] = buffer[in_offset + 1];
            }
        }
    }

    /**
     * 把一路单通道插入多路通道中
     */
    public static void insertToMultiAudio(byte[] buffer_mono, int channel_sel, byte[] buffer_multi, int channel) {
        // Unlike selectMonoAudio, channel <= 0 is also rejected here, which keeps the length check
        // below from passing when channel is zero.
        if (buffer_multi == null || buffer_mono == null || channel_sel >= channel || channel <= 0) {
            LogUtil.e(TAG, "insertToMultiAudio buffer or channel error! channel: " + channel);
            return;
        }
        final int len_multi = buffer_multi.length;
        final int len_mono = buffer_mono.length;
        // The multi buffer must be exactly channel times the mono length; other channels in
        // buffer_multi are left untouched.
        if (len_multi == 0 || len_multi != len_mono * channel) {
            LogUtil.e(TAG, "selectMonoAudio len error: " + len_multi + ", " + len_mono + ", " + len_mono);
            return;
        }

        if (channel < 2) {
            System.arraycopy(buffer_mono, 0, buffer_multi, 0, len_multi);
        } else {
            // Mirrors selectMonoAudio, but writes into the selected channel slot, one 16-bit
            // sample every 2*channel bytes.
            for (int in_offset = channel_sel * 2, out_offset = 0;
                    out_offset + 1 < len_mono && in_offset + 1 < len_multi;
                    in_offset += 2 * channel, out_offset += 2) {
                buffer_multi[in_offset] = buffer_mono[out_offset];
                buffer_multi[in_offset + 1] = buffer_mono[out_offset + 1];
            }
        }
    }

    /**
     * 将多路音频交错排列时的顺序整理为按通道连续排列
     * 长度等于输入长度
     *
     * @param buffer  输入内存
     * @param channel 输入通道数
     */
    public static void splitAudio(byte[] buffer, byte[] buffer_out0, byte[] buffer_out1, int channel) {

        // Only stereo input is handled; each output receives one channel's 16-bit samples.
        if (channel != 2 || null == buffer || null == buffer_out0 || null == buffer_out1) {
            LogUtil.e(TAG, "splitAudio buffer or channel error! channel: " + channel);
            return;
        }

        final int len = buffer.length;
        final int len_out0 = buffer_out0.length;
        final int len_out1 = buffer_out1.length;
        // Both outputs must be the same size and each half the input, e.g. 1280 input bytes gives
        // 640 per channel.
        if (len == 0 || len_out0 != len_out1 || len != len_out0 * 2) {
            LogUtil.e(TAG, "splitAudio len error: " + len + ", " + len_out0 + ", " + len_out1);
            return;
        }

        int out_offset = 0;
        // Each step of 4 bytes holds one left and one right 16-bit sample.
        for (int idx = 0; idx < len; idx += 2 * channel) {
            buffer_out0[out_offset] = buffer[idx];
            buffer_out0[out_offset + 1] = buffer[idx + 1];
            buffer_out1[out_offset] = buffer[idx + 2];
            buffer_out1[out_offset + 1] = buffer[idx + 3];
            out_offset += 2;
        }
    }

    /**
     * Mix the interleaved n channels audio (in 16 bit pcm format) to mono format (16 bit pcm), with (sum/n)
     * @param interleavedAudio, the interleaved n channels audio in bytes
     * @param numChannels, the number of channels in interleavedAudio
     * @return the same audio data in bytes, but with mono format
     */
    public static byte[] mixInterleavedAudio(byte[] interleavedAudio, int numChannels) {
        return mixInterleavedAudio(interleavedAudio, numChannels, numChannels);
    }

    /**
     * Mix the interleaved n channels audio (in 16 bit pcm format) to mono format (16 bit pcm), with (sum/compressRate)
     * @param interleavedAudio, the interleaved n channels audio in bytes
     * @param numChannels, the number of channels in interleavedAudio
     * @param compressRate, the divisor applied to the sum of the channel samples
     * @return the same audio data in bytes, but with mono format
     */
    public static byte[] mixInterleavedAudio(byte[] interleavedAudio, int numChannels, int compressRate) {
        // Trailing bytes that do not fill a whole frame of all channels are dropped; numChannels
        // of zero throws ArithmeticException.
        int numSamples = interleavedAudio.length / (2 * numChannels);
        short[][] shortChannels = new short[numChannels][numSamples];

        for (int channel = 0; channel < numChannels; ++channel) {
            for (int sample = 0; sample < numSamples; ++sample) {
                // Byte offset of a sample, e.g. sample 3 of channel 1 with 2 channels is (3*2+1)*2
                // = 14.
                int index = (sample * numChannels + channel) * 2;
                shortChannels[channel][sample] = ByteBuffer.wrap(interleavedAudio, index, 2)
                        .order(ByteOrder.LITTLE_ENDIAN).getShort();
            }
        }

        short[] mixedAudio = new short[numSamples];
        for (int sample = 0; sample < numSamples; sample++) {
            // Summed in an int so that adding several 16-bit samples cannot overflow before
            // division.
            int sumSample = 0;
            for (int channel = 0; channel < numChannels; channel++) {
                sumSample += shortChannels[channel][sample];
            }
            // The cast truncates, so a compressRate smaller than numChannels can wrap loud
            // samples; for example 3 samples of 20000 divided by 1 give 60000, which becomes
            // -5536.
            mixedAudio[sample] = (short) (sumSample / compressRate);
        }

        // convert short array to byte array with little endian format
        ByteBuffer buffer = ByteBuffer.allocate(2 * numSamples).order(ByteOrder.LITTLE_ENDIAN);
        for (short value : mixedAudio) {
            buffer.putShort(value);
        }
        return buffer.array();
    }

}
