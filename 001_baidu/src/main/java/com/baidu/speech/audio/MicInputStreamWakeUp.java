/*
 * Wraps a BaseMicInputStream built in mode 0 for wake-up; reads and close pass straight through,
 * and the watermark tag of the first chunk that returns data is logged.
 */
package com.baidu.speech.audio;

import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.audioproc.SigCommManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * 用于WakeUp的输入流
 */
public final class MicInputStreamWakeUp extends InputStream {
    private static final String TAG = MicInputStreamWakeUp.class.getSimpleName();
    private final BaseMicInputStream micIn;
    /**
     * Set to false after the first successful read, so the tag is logged only once.
     */
    private boolean mAudioFirst = true;

    public MicInputStreamWakeUp(int audioSource, int channelConfig, InputStream source, long startPackageIndex, boolean isMulti) throws IOException {
        micIn = new BaseMicInputStream(audioSource, channelConfig, source, null, startPackageIndex, 0, isMulti);
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * No read(byte[]) override here, so InputStream's default sends that call through this method
     * and its logging.
     */
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int len = micIn.read(buffer, byteOffset, byteCount);
        if (len > 0 && mAudioFirst) {
            int frameNum = SigCommManager.getInstance().getTagFromPCM(buffer);
            LogUtil.v(TAG, "Start Wakeup. Watermark=" + frameNum);
            mAudioFirst = false;
        }
        return len;
    }

    @Override
    public void close() throws IOException {
        super.close();
        micIn.close();
    }


}
