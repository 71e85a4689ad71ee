/*
 * Marks and finds a 32-sample tag in 16-bit PCM by overwriting bit 0 of each sample. Samples 0-15
 * of a tag carry the header TAG_HEADER_PCM bit by bit, and samples 16-31 carry a sequence number
 * in [0, 65535], least significant bit first. addTagToPCM tags the start of a converted short
 * copy, while addTagToPcmOnce edits the byte array in place at a given offset. addTagToPcmCycle
 * repeats that edit at every 256-byte block with an increasing, wrapping sequence number.
 * getTagFromPCM scans 32-sample blocks for the header and decodes the number that follows it.
 */
package com.baidu.speech.utils.audioproc;

import com.baidu.speech.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PCM打标验证实现类
 * 标签头与流水号各为16bit，写入PCM采样的最低位
 */
public final class SigCommManager {
    private final static String TAG = SigCommManager.class.getSimpleName();
    private static final int TAG_HEADER_BEGIN = 0;      // 标签头信息起始地址
    private static final int TAG_HEADER_END = 16;       // 标签头信息结束地址
    private static final int TAG_HEADER_PCM = 0x7FFD;   // 32765 标签头信息PCM编码值
    private static final int TAG_SEQ_OFFSET = 16;       // 流水号偏移地址
    /**
     * ANDing with this clears only bit 0 of a 16-bit value, or of a byte, whose upper mask bits
     * the cast drops, before the tag bit is ORed in.
     */
    private static final int TAG_PCM_BIT_MASK = 0xFFFE; // 标签编码去位，比如：0xFFFD -> 0xFFFE
    private static final int TAG_PCM_LEN = 32;          // 标签编码位长：16 + 16
    private static final int TAG_PCM_1_BIT = 1;         // 固定读取16bit中最后1bit的值

    private SigCommManager() {
    }

    private static class SigCommManagerHolder {
        private static final SigCommManager INSTANCE = new SigCommManager();
    }

    public static SigCommManager getInstance() {
        return SigCommManagerHolder.INSTANCE;
    }

    /**
     * 去掉原始16K 16bit PCM单声道数据中左声道数据，抽取右声道数据(等价8K，16bit，双声道，去掉左声道)
     * 标签打在16K单声道数据中，去掉标签以后的数据为右声道
     */
    private byte[] getRightPCMData(byte[] pcmData) {
        if (pcmData == null) {
            return null;
        }
        int index = 0;
        int len = pcmData.length;
        byte[] rightPcmData = new byte[len / 2];
        for (int j = 0; j <= len; j += 2) { // Byte 小端
            if (index < len) {
                rightPcmData[j] = pcmData[index + 2];
                rightPcmData[j + 1] = pcmData[index + 3];
                index += 4;
            }
        }
        return rightPcmData;
    }

    /***
     * 从PCM中获取标签
     * @param pcmData - 原始的PCM数据PCM数据
     * @return 标签流水号,失败返回-1，成功返回流水号
     */
    public int getTagFromPCM(byte[] pcmData) {
        if (pcmData == null) {
            return -1;
        }
        int seqNum = -1;
        int i = 0;
        int j = 0;
        int pcmTagLe = 0;
        // Decoding is little-endian, low byte first, which matches the byte positions edited by
        // addTagToPcmOnce.
        short[] tempShort = byteArrayToShortArraySmallEnd(pcmData); // Byte 小端
        int len = tempShort.length;
        if (tempShort == null || len < TAG_PCM_LEN) {
            LogUtil.e(TAG, "getTagFromPCM len too short,break");
            return seqNum;
        }
        // Blocks are tested at every 32-sample boundary, so tags written every 128 samples by
        // addTagToPcmCycle land on tested boundaries. The first matching block wins, and samples
        // past the last full block are never read.
        for (j = 0; j < len / TAG_PCM_LEN; j++) {
            // 1. 从pcm中获取标签头的值
            pcmTagLe = 0;
            for (i = 0; i < TAG_HEADER_END; i++) {
                // Rebuilds the header from bit 0 of the block's samples 0-15, with sample i giving
                // bit i.
                pcmTagLe |= (tempShort[j * TAG_PCM_LEN + i] & TAG_PCM_1_BIT) << i;
            }
            // If no block carries the header, seqNum stays -1, the failure value.
            if (pcmTagLe == TAG_HEADER_PCM) {
                // 2. 如果标签头的值为0x7ffd的话，读取本次标签的流水号
                seqNum = 0; // 初始化
                for (i = TAG_HEADER_BEGIN; i < TAG_HEADER_END; i++) {
                    // Bit i of the sequence number comes from the block's sample 16 + i.
                    seqNum |= (tempShort[j * TAG_PCM_LEN + i + TAG_SEQ_OFFSET] & TAG_PCM_1_BIT) << i;
                }
                break;
            }
        }
        return seqNum;
    }

    /***
     * 给PCM添加标签
     * @param pcmData 原始PCM数据
     * @param seqNum  待加标签的流水号[0, 65535]
     * @return 打标签后的PCM数据，失败返回null
     */
    public byte[] addTagToPCM(byte[] pcmData, int seqNum) {
        if (pcmData == null || pcmData.length == 0) {
            LogUtil.e(TAG, "pcmData is null");
            return null;
        }
        if (seqNum < 0 || seqNum > 65535) {
            LogUtil.e(TAG, "seqNum not in [0, 65535]");
            return null;
        }

        /******************************** 1. 预处理 begin ********************************/
        short[] shortPcmData = byteArrayToShortArraySmallEnd(pcmData); // Byte 小端
        // Works on a converted copy, so pcmData itself is not modified. Only samples 0-31 receive
        // tag bits, and on return shortToByteArray re-encodes the whole array.
        int len = shortPcmData.length;
        if (len < TAG_PCM_LEN) {
            LogUtil.e(TAG, "addTagToPCM too short");
            return null;
        }
        /******************************** 1. 预处理 end ********************************/

        /******************************** 2. 打标签 begin ********************************/
        int i;
        int tagBit = 0;
        // 2.1 将0x7ffd逐位写入前16个采样的最低位
        for (i = 0; i < TAG_HEADER_END; i++) {
            tagBit = TAG_HEADER_PCM & (TAG_PCM_1_BIT << i);
            // Keeps bits 1-15 of the sample and sets bit 0 to header bit i; tagBit >> i turns the
            // isolated bit back into 0 or 1.
            shortPcmData[i] = (short) ((shortPcmData[i] & TAG_PCM_BIT_MASK) | (tagBit >> i));
        }

        // 2.2 将流水号seqNum逐位写入随后16个采样的最低位
        for (i = 0; i < TAG_HEADER_END; i++) {
            tagBit = seqNum & (TAG_PCM_1_BIT << i);
            // Example: seqNum 5 (binary 101) sets bit 0 of samples 16 and 18 to 1 and clears it in
            // samples 17 and 19-31.
            shortPcmData[i + TAG_SEQ_OFFSET] =
                    (short) (shortPcmData[i + TAG_SEQ_OFFSET] & TAG_PCM_BIT_MASK | (tagBit >> i));
        }
        /******************************** 2. 打标签 end ********************************/

        // 3. short[] -> byte[]
        return shortToByteArray(shortPcmData);
    }

    /***
     * 在64字节(32个short)的PCM中添加标签（前16个short为标签头，后16个short为标签流水号信息）
     * @param pcmData 原始PCM数据
     * @param seqNum  待加标签的流水号[0, 65535]
     * @param offset  byte类型原始PCM中标签对应的起始偏移地址
     */
    public void addTagToPcmOnce(byte[] pcmData, int seqNum, int offset) {
        if (pcmData == null || pcmData.length == 0) {
            LogUtil.e(TAG, "pcmData is null");
            return;
        }
        if (seqNum < 0 || seqNum > 65535) {
            LogUtil.e(TAG, "seqNum not in [0, 65535]");
            return;
        }

        int len = pcmData.length;
        // The length check covers one 64-byte tag but not the offset, so callers must keep offset
        // + 64 within pcmData.length.
        if (len < TAG_PCM_LEN * 2) {
            LogUtil.e(TAG, "addTagToPCM too short");
            return;
        }

        // 直接修改每个小端short的低字节，第0~7位与第8~15位分两段处理
        int betweenHeadAndSeq = 8;
        int tagBit = 0;
        int tmpIndex = 0;

        /************************ 1. 给短标签打标签(byte version) begin ************************/
        // 1.1 -> 标签头的第0~7位
        for (int i = 0; i < betweenHeadAndSeq; i++) {
            tagBit = TAG_HEADER_PCM & (TAG_PCM_1_BIT << i);
            // Byte offset + 2i is the low byte of sample i in little-endian order, so clearing its
            // bit 0 changes bit 0 of the sample without touching the high byte.
            tmpIndex = offset + 2 * i;
            pcmData[tmpIndex] = (byte) ((pcmData[tmpIndex] & TAG_PCM_BIT_MASK) | (tagBit >> i));
        }
        // 1.2 -> 标签头的第8~15位
        for (int i = betweenHeadAndSeq; i < TAG_SEQ_OFFSET; i++) {
            tagBit = TAG_HEADER_PCM & (TAG_PCM_1_BIT << i);
            tmpIndex = offset + 2 * i;
            pcmData[tmpIndex] = (byte) ((pcmData[tmpIndex] & TAG_PCM_BIT_MASK) | (tagBit >> i));
        }
        /************************ 1. 给短标签打标签(byte version) end ************************/

        /************************ 2. 给流水号打标签(byte version) begin ************************/
        // 2.1 -> 流水号的第0~7位，从offset + TAG_PCM_LEN字节开始
        for (int i = 0; i < betweenHeadAndSeq; i++) {
            tagBit = seqNum & (TAG_PCM_1_BIT << i);
            // Adding TAG_PCM_LEN (32 bytes, which is 16 samples) moves to sample 16 of the tag,
            // where the sequence number starts.
            tmpIndex = offset + 2 * i + TAG_PCM_LEN;
            pcmData[tmpIndex] = (byte) (pcmData[tmpIndex] & TAG_PCM_BIT_MASK | (tagBit >> i));
        }
        // 2.2 -> 流水号的第8~15位
        for (int i = betweenHeadAndSeq; i < TAG_SEQ_OFFSET; i++) {
            tagBit = seqNum & (TAG_PCM_1_BIT << i);
            tmpIndex = offset + 2 * i + TAG_PCM_LEN;
            pcmData[tmpIndex] = (byte) (pcmData[tmpIndex] & TAG_PCM_BIT_MASK | (tagBit >> i));
        }
        /************************ 2. 给流水号打标签(byte version) end ************************/
    }

    /**
     * 循环给PCM音频数据打标签
     * @return 下一个待用的流水号 -> [0, 65535]
     */
    public int addTagToPcmCycle(byte[] pcmData, int seqNum) {
        if (pcmData == null || pcmData.length == 0) {
            LogUtil.e(TAG, "pcmData is null");
            return seqNum;
        }
        if (seqNum < 0 || seqNum > 65535) {
            LogUtil.e(TAG, "seqNum: " + seqNum + " not in [0, 65535]");
            return seqNum;
        }

        int len = pcmData.length;
        if (len < TAG_PCM_LEN * 2) {
            LogUtil.e(TAG, "addTagToPCM too short");
            return seqNum;
        }

        // Tags go at bytes 0, 256, 512 and so on. Input of 64 to 255 bytes passes the length check
        // but yields no block, so nothing is tagged and seqNum comes back unchanged.
        int packageNum = len / 256; // 每256字节打一次标签
        for (int j = 0; j < packageNum; j++) {
            // Post-increment tags each block with the current number and then advances the
            // counter. For example, seqNum 65535 with two blocks tags 65535 then 0 and returns 1.
            int tmpSeq = seqNum++;
            tmpSeq = tmpSeq % 65536;
            int startIndex = 256 * j;
            addTagToPcmOnce(pcmData, tmpSeq, startIndex);
        }
        // The returned value is the next number to use, already wrapped into [0, 65535].
        return seqNum % 65536;
    }

    /***
     * byte -> short 小端 byte -> 短编码short
     * byte[0]负责低8位 byte[1]负责高8位
     */
    public static short[] byteArrayToShortArraySmallEnd(byte[] byteArray) {
        // An odd trailing byte is ignored, and a null array throws NullPointerException because
        // its length is read directly.
        int shortArraySize = byteArray.length / 2;
        short[] shortArray = new short[shortArraySize];
        for (int i = 0; i < shortArraySize; i++) {
            // byte & 0xff -> 在java底层是将byte数值转成整型去处理，因此可以避免byte负数数值导致系统自动补高位造成的影响
            short dataL = (short) (byteArray[2 * i] & 0xff); // 0xF1 -> 0x00F1 -> [11110001]
            short dataH = (short) (byteArray[2 * i + 1] & 0xff); // 0x80 -> 0x0080 -> [10000000]
            shortArray[i] = (short) (dataH << 8 | dataL); // [10000000 11110001]
        }
        return shortArray;
    }

    /**
     * short[]转byte[]，按本机字节序写入
     */
    public static byte[] shortToByteArray(short[] shortArray) {
        final int length = shortArray.length;
        final ByteBuffer buffer = ByteBuffer.allocate(length * 2); //this buffer allows the writing of bytes
        buffer.clear();
        // Byte order follows the platform rather than a fixed order. The absolute putShort at i*2
        // leaves the buffer position untouched, and the backing array itself is returned.
        buffer.order(ByteOrder.nativeOrder());
        for (int i = 0; i < length; i++) {
            // 永远以 shortIndex * 2 作为 byteIndex
            buffer.putShort(i * 2, shortArray[i]);
        }
        return buffer.array(); // Returns the byteBuffer's backing array
    }
}
