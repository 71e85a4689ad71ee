/*
 * Holds the fixed index and file name of one log file made by LogCacheManager, plus a status that
 * starts at 0 and can be changed.
 */
package com.baidu.speech.debug;

public class LogSlot implements Cloneable {
    private final int mIndex;
    private String mFileName;
    private int mStatus;

    public LogSlot(int index) {
        mStatus = 0;
        mIndex = index;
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

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    @Override
    public Object clone() {
        LogSlot slot = null;
        try {
            slot = (LogSlot) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return slot;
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
