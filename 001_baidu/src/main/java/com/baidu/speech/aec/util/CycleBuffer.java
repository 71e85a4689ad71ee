package com.baidu.speech.aec.util;

/**
 * A ring of bytes that keeps the most recent capacity bytes written. Readers keep their own
 * absolute position; one lapped by the writer skips to the oldest byte still held.
 */
public class CycleBuffer {

    private final byte[] mBuffer;
    private final int mCapacity;
    private final String mName;
    /** Total bytes written since the last reset. */
    private long mLimit = 0;

    public CycleBuffer(int capacity, String name) {
        mCapacity = capacity;
        mName = name;
        mBuffer = new byte[capacity];
    }

    /**
     * Returns the ring offset after the write.
     */
    public synchronized int write(byte[] data, int off, int len) {
        // Only the last capacity bytes of a longer write are kept. mLimit still advances past the
        // skipped ones, so absolute positions stay true. With capacity 4, a write of 10 skips 6
        // bytes.
        if (len > mCapacity) {
            off += len - mCapacity;
            mLimit += len - mCapacity;
            len = mCapacity;
        }
        // The write may wrap: the first copy fills up to the ring's end, the second continues from
        // 0.
        int start = (int) (mLimit % mCapacity);
        int first = Math.min(len, mCapacity - start);
        System.arraycopy(data, off, mBuffer, start, first);
        System.arraycopy(data, off + first, mBuffer, 0, len - first);
        mLimit += len;
        // This is 0 when the total written is a multiple of capacity.
        return (int) (mLimit % mCapacity);
    }

    public synchronized long getLimit() {
        return mLimit;
    }

    /**
     * Neither the bytes nor the readers' positions are cleared. A reader past the new limit sees a
     * negative available(), and getData then copies nothing.
     */
    public synchronized void reset() {
        mLimit = 0;
    }

    public CycleReader reader() {
        return new CycleReader();
    }

    @Override
    public String toString() {
        return "CycleBuffer(" + mName + ", " + mCapacity + ")";
    }

    public class CycleReader {
        private long mPosition = 0;

        /**
         * Moves to a ring offset: the latest position at or before the written end that has this
         * offset.
         */
        public void setPosition(long ringOffset) {
            synchronized (CycleBuffer.this) {
                // back is in [0, capacity) even for a negative offset. With capacity 8, limit 21
                // and offset 3, back is 2 and the position is 19.
                long back = ((mLimit - ringOffset) % mCapacity + mCapacity) % mCapacity;
                mPosition = Math.max(0, mLimit - back);
            }
        }

        public int available() {
            synchronized (CycleBuffer.this) {
                // A lapped reader jumps to the oldest byte still held.
                mPosition = Math.max(mPosition, mLimit - mCapacity);
                return (int) (mLimit - mPosition);
            }
        }

        /**
         * Reads up to len bytes and moves past them; returns the count, 0 when nothing is there.
         */
        public int read(byte[] out, int off, int len) {
            synchronized (CycleBuffer.this) {
                int count = getData(out, off, len);
                mPosition += count;
                return count;
            }
        }

        /**
         * Copies up to len bytes without moving; returns the count.
         */
        public int getData(byte[] out, int off, int len) {
            synchronized (CycleBuffer.this) {
                int count = Math.max(0, Math.min(len, available()));
                int start = (int) (mPosition % mCapacity);
                int first = Math.min(count, mCapacity - start);
                System.arraycopy(mBuffer, start, out, off, first);
                System.arraycopy(mBuffer, 0, out, off + first, count - first);
                return count;
            }
        }
    }
}
