/*
 * Describes one upload item: a fixed index, a file name and upload directory, a status, a retry
 * count and a flag for deleting afterwards. A new slot starts with status 0, no retries and no
 * deletion. Every other field changes only through its setter, and the class only stores values.
 */
package com.baidu.speech.debug;

public class UploadSlot implements Cloneable {
    private final int mIndex;
    private String mFileName;
    private int mStatus;
    private int mRetryTimes;
    private boolean mNeedDelete;
    private String mUploadDir;

    public UploadSlot(int index) {
        mStatus = 0;
        mRetryTimes = 0;
        mNeedDelete = false;
        mIndex = index;
    }

    public void setNeedDelete(boolean needDelete) {
        this.mNeedDelete = needDelete;
    }

    public boolean isNeedDelete() {
        return mNeedDelete;
    }

    public void setRetryTimes(int retryTimes) {
        this.mRetryTimes = retryTimes;
    }

    public int getRetryTimes() {
        return mRetryTimes;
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

    public void setUploadDir(String dirName) {
        this.mUploadDir = dirName;
    }

    public String getUploadDir() {
        return mUploadDir;
    }

    /**
     * Shallow copy through Object.clone, so the copy shares the file name and directory strings.
     */
    @Override
    public Object clone() {
        UploadSlot slot = null;
        try {
            slot = (UploadSlot) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return slot;
    }

    @Override
    public String toString() {
        return "UploadSlot{" +
                "mIndex=" + mIndex +
                ", mFileName='" + mFileName + '\'' +
                ", mStatus=" + mStatus +
                '}';
    }
}
