/*
 * Plain holder for the timing and TTS error details of one recognition, read and written only
 * through its accessors. Times use -1 for "not recorded". The two first-partial flags start true
 * and the AEC energy array starts null, and each keeps that value until its setter is called.
 */
package com.baidu.speech.utils.analysis;

import org.json.JSONArray;

public class AsrItem {

    /**
     * -1 separates a time that was never set from one that was set.
     */
    private long beginTime = -1;
    private long endTime = -1;
    private long finalTime = -1;
    private long startParitalTime = -1;
    /**
     * With no initializer, the error code reads 0 and the sub-description reads null until they
     * are set.
     */
    private int ttsErrorCode;
    private String  ttsErrorSub;
    /**
     * Both flags start true and change only through setFistPartial and setFistPartialTts.
     */
    private boolean isFistPartial = true;
    private boolean isFistPartialTts = true;
    private long startTtspartialTime = -1;
    private JSONArray aecEnergy = null;


    public AsrItem() {
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getFinalTime() {
        return finalTime;
    }

    public void setFinalTime(long finalTime) {
        this.finalTime = finalTime;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public int getTtsErrorCode() {
        return ttsErrorCode;
    }

    public String getTtsErrorSub() {
        return ttsErrorSub;
    }

    public void setTtsErrorCode(int ttsErrorCode) {
        this.ttsErrorCode = ttsErrorCode;
    }

    public void setTtsErrorSub(String ttsErrorSub) {
        this.ttsErrorSub = ttsErrorSub;
    }

    public void setStartParitalTime(long startParitalTime) {
        this.startParitalTime = startParitalTime;
    }

    public long getStartParitalTime(){
        return this.startParitalTime;
    }

    public void setStartTtspartialTime(long startTtspartialTimeinterval){
        this.startTtspartialTime = startTtspartialTimeinterval;
    }

    public long getStartTtspartialTime(){
        return this.startTtspartialTime;
    }

    public boolean isFistPartial() {
        return isFistPartial;
    }

    public boolean isFistPartialTts() {
        return isFistPartialTts;
    }

    public void setFistPartialTts(boolean fistPartialTts) {
        isFistPartialTts = fistPartialTts;
    }

    public void setFistPartial(boolean fistPartial) {
        isFistPartial = fistPartial;
    }

    public JSONArray getAecEnergy() {
        return aecEnergy;
    }

    public void setAecEnergy(JSONArray aecEnergy) {
        this.aecEnergy = aecEnergy;
    }
}
