/*
 * Mutable per-session record filled by AsrUploadManager: the packet range, copied audio,
 * device-info JSON and enqueue time.
 */
package com.baidu.speech.upload;

public class AudioInfo {
    public long wakeupMillis;
    public String asrSn;
    public byte[] audioData;
    public long wakeupPkg;
    public long startPkg;
    public long endPkg;
    public String wakeupWord;
    public boolean isTtsPlaying;
    public String wakeupSn;
    public String extInfo;
    public long enqueueTime;
}
