package com.baidu.tts;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.baidu.speech.spil.sdk.aec.PlayCache;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizerListener;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The player: writes the audio of each utterance, in the order it is given, to an AudioTrack set
 * up from the PlayerConfig, on its own thread, and tells the listener of playback start, progress
 * and end. With AEC enabled, the audio is also the echo canceller's reference (PlayCache). A chunk marked completed ends its utterance. Writing keeps at most LEAD_MS ahead of
 * the playback clock, so that progress and a stop follow what is heard.
 */
public class SpeechWriter {

    /**
     * The limit on how far writing may run ahead of playback. Both the progress callbacks and a
     * stop trail what is heard by at most this much.
     */
    private static final long LEAD_MS = 200;

    private final PlayerConfig config;
    private final SpeechSynthesizerListener listener;
    private final LinkedBlockingQueue<SpeechData> queue = new LinkedBlockingQueue<>();
    private final Object trackLock = new Object();
    private AudioTrack track;
    private int trackRate;
    /**
     * Touched only by the player thread.
     */
    private SpeechStream playing;
    /**
     * System.nanoTime at which the audio written so far ends.
     */
    private long playedUntil;

    public SpeechWriter(PlayerConfig config, SpeechSynthesizerListener listener) {
        this.config = config;
        this.listener = listener;
        // The thread starts in the constructor and ends only when it is interrupted.
        new NamedThreadFactory("play", "tts").newThread(this::run).start();
    }

    public void write(SpeechData data) {
        // The queue is unbounded, so this never blocks the engines.
        queue.add(data);
    }

    /**
     * Drops the audio not played yet and silences what is playing.
     */
    public void stop() {
        // The queue is cleared first so nothing queued plays afterwards. A write already in
        // progress ends only when its stream is stopped.
        queue.clear();
        synchronized (trackLock) {
            if (track != null) {
                track.pause();
                track.flush();
            }
            // Resetting playedUntil and notifying wakes a waiting pace at once. The next chunk's
            // pacing then starts from now.
            playedUntil = 0;
            trackLock.notifyAll();
        }
    }

    private void run() {
        // The track for the online engine's rate is opened at once, so the first utterance starts
        // without that delay.
        try {
            synchronized (trackLock) {
                // If opening fails here, it is only logged. play() opens the track again for the
                // first chunk.
                openFor(SampleRate.HZ16K.getHz());
            }
        } catch (RuntimeException e) {
            LoggerProxy.e("SpeechWriter", "open failed " + e);
        }
        while (true) {
            SpeechData data;
            try {
                data = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            SpeechStream stream = data.getStream();
            // Chunks of a stopped stream are skipped, including its completed marker, so
            // onSpeechFinish is never called for it.
            if (stream.isStopped()) {
                continue;
            }
            String utteranceId = stream.getUtteranceId();
            // Compared by identity. A stream that comes back after another stream's chunks gets
            // onSpeechStart again.
            if (playing != stream) {
                playing = stream;
                listener.onSpeechStart(utteranceId);
            }
            // A completed chunk is not played.
            if (data.isCompleted()) {
                listener.onSpeechFinish(utteranceId);
                continue;
            }
            try {
                play(data);
                listener.onSpeechProgressChanged(utteranceId, data.getProgress());
            } catch (RuntimeException e) {
                LoggerProxy.e("SpeechWriter", "play failed " + e);
                listener.onError(utteranceId, new SpeechError(TtsErrorEnum.PLAYER_ERROR.getCode(),
                        TtsErrorEnum.PLAYER_ERROR.getDescription() + " (" + e.getMessage() + ")"));
            }
        }
    }

    private void play(SpeechData data) {
        AudioTrack target;
        synchronized (trackLock) {
            // A change of rate releases the old track and opens a new one, and the old track's
            // buffered audio is not played.
            openFor(data.getSampleRate().getHz());
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                track.play();
            }
            target = track;
        }
        byte[] audio = data.getAudioData();
        if (config.isAecEnabled()) {
            // The echo canceller gets the whole chunk before it is written, stamped with
            // wall-clock time.
            PlayCache.getInstance().write(audio, 0, audio.length, data.getSampleRate().getHz(), System.currentTimeMillis());
        }
        // A stop cuts the write short.
        for (int offset = 0; offset < audio.length && !data.getStream().isStopped(); ) {
            int written = target.write(audio, offset, audio.length - offset);
            // A negative error code, or nothing written, drops the rest of the chunk.
            if (written <= 0) {
                break;
            }
            offset += written;
        }
        pace(data);
    }

    /**
     * Waits while the audio written is more than LEAD_MS ahead of playback, or until a stop.
     */
    private void pace(SpeechData data) {
        synchronized (trackLock) {
            // The chunk's duration is taken in milliseconds. After a gap, max() restarts the clock
            // from now. For example, five 100 ms chunks written at once put playedUntil 500 ms
            // ahead, so the writer waits about 300 ms.
            playedUntil = Math.max(playedUntil, System.nanoTime()) + data.getDuration(AudioType.PCM) * 1000000L;
            long aheadMs;
            while (!data.getStream().isStopped()
                    && (aheadMs = (playedUntil - System.nanoTime()) / 1000000L - LEAD_MS) > 0) {
                try {
                    // wait() releases trackLock, so stop() can take the lock and end the wait
                    // early.
                    trackLock.wait(aheadMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void openFor(int rate) {
        // The track is reopened only when the rate changes.
        if (track == null || trackRate != rate) {
            if (track != null) {
                track.release();
            }
            track = open(rate);
            trackRate = rate;
        }
    }

    private AudioTrack open(int rate) {
        AudioAttributes.Builder attributes = new AudioAttributes.Builder()
                .setUsage(config.getUsage())
                .setContentType(config.getContentType());
        // A legacy stream type is set only when one is configured.
        if (config.getStreamType() != AudioManager.USE_DEFAULT_STREAM_TYPE) {
            attributes.setLegacyStreamType(config.getStreamType());
        }
        // The buffer is rate/5 bytes unless the minimum buffer is larger: at 16000 Hz that is 3200
        // bytes, 100 ms of 16-bit mono.
        int minBuffer = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(attributes.build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(rate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(Math.max(minBuffer, rate / 5))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        audioTrack.setVolume(config.getVolume());
        return audioTrack;
    }
}
