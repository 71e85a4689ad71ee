package com.baidu.tts;

import android.media.AudioAttributes;
import android.media.AudioManager;

/**
 * How the player's AudioTrack is set up: volume and audio attributes.
 */
public class PlayerConfig {

    private final String module;
    private boolean aecEnabled;
    private float volume = 1.0f;
    /**
     * With USE_DEFAULT_STREAM_TYPE the player sets no legacy stream type, and usage and content
     * type alone decide the routing.
     */
    private int streamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
    private int usage = AudioAttributes.USAGE_MEDIA;
    private int contentType = AudioAttributes.CONTENT_TYPE_SPEECH;

    public PlayerConfig(String module) {
        this.module = module;
    }

    public void setAecEnabled(boolean aecEnabled) {
        this.aecEnabled = aecEnabled;
    }

    /**
     * Whether the audio played is handed to the microphone's echo canceller as its reference.
     */
    public boolean isAecEnabled() {
        return aecEnabled;
    }

    /**
     * The AudioTrack's volume, 0 to 1.
     */
    public void setVolume(float volume) {
        // Not range-checked here. It is applied only when a track is opened, so a change takes
        // effect with the next track.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public int getUsage() {
        return usage;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getContentType() {
        return contentType;
    }
}
