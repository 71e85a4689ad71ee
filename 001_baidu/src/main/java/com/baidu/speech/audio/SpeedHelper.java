/*
 * Process-wide singleton that keeps record and AEC-output times per wmIndex in a concurrent map
 * sorted by index. setTimeInfo creates or overwrites an entry, and getTimeInfos hands out the live
 * map itself.
 */
package com.baidu.speech.audio;

import java.util.concurrent.ConcurrentSkipListMap;

public class SpeedHelper {

    public static class TimeInfo {
        public int wmIndex;
        public long recordTime;
        public long aecOutTime;

        @Override
        public String toString() {
            return "TimeInfo{" +
                    "wmIndex=" + wmIndex +
                    ", recordTime=" + recordTime +
                    ", aecOutTime=" + aecOutTime +
                    '}';
        }
    }

    /**
     * Keys are kept in ascending index order, so iteration runs from the earliest index.
     */
    private ConcurrentSkipListMap<Integer, TimeInfo> timeInfos = new ConcurrentSkipListMap<>();

    /**
     * Reuses an existing entry and overwrites all three fields.
     */
    public void setTimeInfo(int wmIndex, long recordTime, long aecOutTime) {
        if (!timeInfos.containsKey(wmIndex)) {
            timeInfos.put(wmIndex, new TimeInfo());
        }
        TimeInfo timeInfo = timeInfos.get(wmIndex);
        timeInfo.wmIndex = wmIndex;
        timeInfo.recordTime = recordTime;
        timeInfo.aecOutTime = aecOutTime;
    }

    public TimeInfo getTimeInfo(int wmIndex) {
        // Returns null for an index that was never set or was cleared.
        return timeInfos.get(wmIndex);
    }

    public ConcurrentSkipListMap<Integer, TimeInfo> getTimeInfos() {
        return timeInfos;
    }

    public void clear() {
        timeInfos.clear();
    }

    private SpeedHelper() {
    }

    /**
     * The instance is built on the first getInstance() call, and class initialization makes that
     * creation thread-safe.
     */
    private static class Holder {
        private static final SpeedHelper INSTANCE = new SpeedHelper();
    }

    public static SpeedHelper getInstance() {
        return Holder.INSTANCE;
    }
}
