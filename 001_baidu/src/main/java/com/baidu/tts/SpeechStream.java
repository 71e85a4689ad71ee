package com.baidu.tts;

/**
 * The audio of one utterance as it goes from the engines to the player: its id, the index of its
 * next chunk, and whether it was stopped.
 */
public class SpeechStream {

    private final String utteranceId;
    private int nextChunkIndex;
    /**
     * Volatile so that the player thread sees a stop set from another thread.
     */
    private volatile boolean stopped;

    public SpeechStream(String utteranceId) {
        this.utteranceId = utteranceId;
    }

    public String getUtteranceId() {
        return utteranceId;
    }

    /**
     * Synchronized so that two callers never get the same index. The first index is 0.
     */
    public synchronized int nextChunkIndex() {
        return nextChunkIndex++;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
