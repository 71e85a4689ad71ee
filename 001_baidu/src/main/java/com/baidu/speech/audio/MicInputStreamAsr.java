/*
 * Supplies recognition with microphone audio by passing every read and close to a
 * BaseMicInputStream built in mode 1 with a null fourth argument. Its only work of its own is
 * logging the watermark tag that SigCommManager finds in the first chunk that returns data.
 */
package com.baidu.speech.audio;

import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.audioproc.SigCommManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * 用于Asr的输入流
 */
public final class MicInputStreamAsr extends InputStream {
    private static final String TAG = MicInputStreamAsr.class.getSimpleName();
    private final BaseMicInputStream micIn;
    /**
     * Set to false after the first read that returns data, so the tag is looked up once per
     * stream.
     */
    private boolean mAudioFirst = true;

    public MicInputStreamAsr(int audioSource, int channelConfig, InputStream source, long startPackageIndex, boolean isMulti) throws IOException {
        micIn = new BaseMicInputStream(audioSource, channelConfig, source, null, startPackageIndex, 1, isMulti);
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Calls micIn directly, so reads through this overload skip the watermark logging below.
        return micIn.read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int len = micIn.read(buffer, byteOffset, byteCount);
        LogUtil.v(TAG, "Start asr. len=" + len);
        if (len > 0 && mAudioFirst) {
            int frameNum = SigCommManager.getInstance().getTagFromPCM(buffer);
            LogUtil.v(TAG, "Start Asr. Watermark=" + frameNum);
            mAudioFirst = false;
        }
        return len;
    }

    @Override
    public void close() throws IOException {
        // Closes the wrapper first, then the underlying microphone stream.
        super.close();
        micIn.close();
    }
}
