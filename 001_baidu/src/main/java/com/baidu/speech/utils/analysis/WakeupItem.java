/*
 * Plain holder pairing a wake-up serial string with its wake-up word; both fields start null and
 * are set and read only through the accessors.
 */
package com.baidu.speech.utils.analysis;

public class WakeupItem {
    private String wakeUpSn;
    private String wakeUpWord;
    public void setWakeUpSn(String strId) {
        this.wakeUpSn = strId;
    }

    public String getWakeUpSn() {
        return wakeUpSn;
    }

    public String getWakeUpWord() {
        return wakeUpWord;
    }

    public void setWakeUpWord(String wakeUpWord) {
        this.wakeUpWord = wakeUpWord;
    }
}
