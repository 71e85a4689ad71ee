/*
 * Reads a file at recording pace: each read that returns data is followed by a 32 ms pause, the
 * length of one SDK frame.
 */
package com.baidu.speech.audio;

import com.baidu.speech.utils.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BeamFileInputStream extends FileInputStream {

    private static final String TAG = BeamFileInputStream.class.getSimpleName();

    public BeamFileInputStream(String name) throws FileNotFoundException {
        super(name);

    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int ret = super.read(buffer, byteOffset, byteCount);
        LogUtil.e(TAG, " to read InputStreamMine ret: " + ret);
        try {
            // End of file or an empty read returns at once without pausing; an interrupted sleep
            // is rethrown as IOException.
            if(ret <= 0){
                return ret;
            }
            int sleepTime = 32;     // 模拟实时录音的读取间隔
            Thread.sleep(sleepTime);
            return ret;

        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

}
