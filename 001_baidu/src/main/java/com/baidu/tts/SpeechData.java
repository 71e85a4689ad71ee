/*
 * Mutable carrier for one piece of synthesized speech. It holds the audio bytes with their chunk
 * and position counters, pause and completion flags, the text and speed, and the source, writer
 * and stream objects fixed at construction. Most members are plain accessors. getDuration is the
 * only computed value: it derives milliseconds from the byte count, the sample rate and, for
 * non-PCM formats, bitDepth.
 */
package com.baidu.tts;

public class SpeechData extends BaseModel {

    private byte[] audioData;
    /**
     * Public as well as having accessors, so it can be written directly.
     */
    public int frameCount;
    private int bufferSize;
    private int position;
    private int chunkIndex;
    private int chunkLength;
    private byte[] extraData;
    private boolean paused;
    private boolean completed;
    private AudioType callback;
    private double bitDepth;
    private int progress;
    private int totalLength;
    private String text;
    private float speed;

    /**
     * Set once in the constructor. The other fields keep Java defaults (null, 0, false) until
     * their setters run.
     */
    private final SpeechSource source;
    private final SpeechWriter writer;
    private final SpeechStream stream;

    /**
     * Defaults to HZ16K, so getDuration has a rate even if setSampleRate is never called.
     */
    private SampleRate sampleRate = SampleRate.HZ16K;

    public SpeechData(SpeechSource source, SpeechWriter writer, SpeechStream stream) {
        this.source = source;
        this.writer = writer;
        this.stream = stream;
    }

    public int getChunkLength() {
        return this.chunkLength;
    }

    public void setChunkLength(int length) {
        this.chunkLength = length;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public void setFrameCount(int frames) {
        this.frameCount = frames;
    }

    public void setBitDepth(double depth) {
        this.bitDepth = depth;
    }

    public int getChunkIndex() {
        return this.chunkIndex;
    }

    public void setChunkIndex(int index) {
        this.chunkIndex = index;
    }

    public byte[] getAudioData() {
        return this.audioData;
    }

    public void setAudioData(byte[] data) {
        this.audioData = data;
    }

    public byte[] getExtraData() {
        return this.extraData;
    }

    public void setExtraData(byte[] data) {
        this.extraData = data;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int pos) {
        this.position = pos;
    }

    public AudioType getCallback() {
        return this.callback;
    }

    public void setCallback(AudioType callback) {
        this.callback = callback;
    }

    public SpeechWriter getWriter() {
        return this.writer;
    }

    public SpeechStream getStream() {
        return this.stream;
    }

    public SpeechSource getSource() {
        return this.source;
    }

    public void setSampleRate(SampleRate rate) {
        this.sampleRate = rate;
    }

    public SampleRate getSampleRate() {
        return this.sampleRate;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public void setBufferSize(int size) {
        this.bufferSize = size;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Returns 0 when getHz() is 0 or no audio is set. Otherwise the arithmetic is integer, so the
     * result is cut down to whole milliseconds.
     */
    public int getDuration(AudioType requestFormat) {
        int duration = 0;
        if (sampleRate.getHz() == 0) {
            return 0;
        }

        if (audioData == null) {
            return 0;
        }

        int pcmSize = 2 * sampleRate.getHz(); // 单声道16位PCM每秒字节数

        if (requestFormat == AudioType.PCM) {
            // If getHz() returns 16000, pcmSize is 32000, so 48000 bytes give 1000 * 48000 / 32000
            // = 1500 ms.
            duration = 1000 * audioData.length / pcmSize;
        } else {
            // bitDepth is divided by 8 first, and the double quotient is cut to int: a bitDepth of
            // 16 with pcmSize 32000 gives 32000 / 2.0 = 16000.
            int byteRate = (int) (pcmSize / (bitDepth / 8));
            duration = 1000 * audioData.length * byteRate / pcmSize;
        }

        return duration;
    }

    public double getBitDepth() {
        return bitDepth;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
