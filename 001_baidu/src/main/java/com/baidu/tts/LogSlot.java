/*
 * Describes one log file queued for upload by its position in the sorted file list and its path.
 * SpeechLogUploader sends the index as log_index, reads the file from the path and deletes it on
 * success.
 */
package com.baidu.tts;

public class LogSlot implements Cloneable {

    private final int mIndex;
    private String mFileName;
    private int mStatus = 0;

    public LogSlot(int mIndex) {
        this.mIndex = mIndex;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    /**
     * Shallow copy through Object.clone; the catch cannot trigger because the class implements
     * Cloneable.
     */
    @Override
    public Object clone() {
        LogSlot o = null;
        try {
            o = (LogSlot) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public String toString() {
        return "LogSlot{" +
                "mIndex=" + mIndex +
                ", mFileName='" + mFileName + '\'' +
                ", mStatus=" + mStatus +
                '}';
    }
}
