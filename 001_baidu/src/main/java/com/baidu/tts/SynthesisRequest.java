/*
 * Holds one utterance's text and fixed settings, together with the mutable state that engines and
 * retries share: the synthesized character count, the serial number, and the statistics and error
 * maps. The count is what getRemainText cuts from, so an engine that fails partway leaves the next
 * attempt to resume after the last counted sentence. Stopping goes through the SpeechStream owned
 * by the request, so the player and the engines see the same flag.
 */
package com.baidu.tts;

import com.baidu.tts.client.TtsMode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One utterance to synthesize: its text, how much of it is synthesized, its serial number, and
 * what the statistics record of it.
 */
public class SynthesisRequest {

    private final String text;
    private final TtsMode ttsMode;
    private final SynthMethod method;
    private final SpeechStream stream;
    /**
     * Volatile because a retry can replace it with setSn while another thread reads it for a
     * request or a log line.
     */
    private volatile String sn;
    private Map<String, String> extraParams;
    private volatile boolean started;
    private volatile int currentSynthesized;
    /**
     * Synchronized so that threads can add entries concurrently, and linked so that the logged map
     * keeps insertion order.
     */
    private final Map<String, Object> statistics = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Object> errorInfo = Collections.synchronizedMap(new LinkedHashMap<>());

    public SynthesisRequest(String text, String utteranceId, TtsMode ttsMode, SynthMethod method, String sn) {
        this.text = text;
        this.ttsMode = ttsMode;
        this.method = method;
        this.sn = sn;
        // Each request gets its own stream, so stopping one request leaves any other request's
        // audio alone.
        this.stream = new SpeechStream(utteranceId);
    }

    public String getText() {
        return text;
    }

    public String getUtteranceId() {
        return stream.getUtteranceId();
    }

    public SpeechStream getStream() {
        return stream;
    }

    public TtsMode getTtsMode() {
        return ttsMode;
    }

    public SynthMethod getMethod() {
        return method;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * Parameters for this request only, by TtsParamKey name; null for none.
     */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * The number of characters of the text synthesized so far.
     */
    public int getCurrentSynthesized() {
        return currentSynthesized;
    }

    public void addSynthesized(int characters) {
        // Clamped to the text length: with text of length 10, a count of 8 and 5 added, the count
        // becomes 10. The read followed by the write is not atomic, so a single thread is expected
        // to add.
        currentSynthesized = Math.min(text.length(), currentSynthesized + characters);
    }

    /**
     * The text not synthesized yet.
     */
    public String getRemainText() {
        // Gives "" once every character is counted.
        return text.substring(currentSynthesized);
    }

    public void stop() {
        stream.stop();
    }

    public boolean isStopped() {
        return stream.isStopped();
    }

    public void putStatistic(String key, Object value) {
        statistics.put(key, value);
    }

    public Map<String, Object> getStatistics() {
        return statistics;
    }

    public void putErrorInfo(String key, Object value) {
        errorInfo.put(key, value);
    }

    public Map<String, Object> getErrorInfo() {
        return errorInfo;
    }
}
