/*
 * A process-wide singleton that turns API calls into tasks on a single worker thread. setParam
 * records accepted values in an ordered map, so setAppId can replay them into a fresh
 * TtsParamSetter. initTts builds the MultiModeSynthesizer and SpeechWriter when needed and queues
 * engine initialization. batchSpeak validates its texts, then queues one task per text behind that
 * init task, so the texts run strictly in order. stop raises a generation counter so tasks queued
 * earlier return at once, and it flags the engine parameters to be applied again. Dispatcher
 * relays the engines' audio to the listener and the player.
 */
package com.baidu.tts.client;

import android.content.Context;

import com.baidu.tts.DynamicConfigurationServer;
import com.baidu.tts.MultiModeSynthesizer;
import com.baidu.tts.NamedThreadFactory;
import com.baidu.tts.RemainTimeTracker;
import com.baidu.tts.SampleRate;
import com.baidu.tts.SnUtils;
import com.baidu.tts.SpeechData;
import com.baidu.tts.SpeechLogUploader;
import com.baidu.tts.SpeechSource;
import com.baidu.tts.SpeechWriter;
import com.baidu.tts.SynthMethod;
import com.baidu.tts.SynthesisRequest;
import com.baidu.tts.SynthesizerListener;
import com.baidu.tts.TtsConfig;
import com.baidu.tts.TtsError;
import com.baidu.tts.TtsErrorEnum;
import com.baidu.tts.TtsFileUtils;
import com.baidu.tts.TtsGlobalContext;
import com.baidu.tts.TtsParamKey;
import com.baidu.tts.TtsParamSetter;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's entry point: set the context, the listener and the parameters, call initTts, then
 * speak texts; the listener hears of each utterance. initTts and the texts run in order on one
 * worker thread through a MultiModeSynthesizer; the audio plays through a SpeechWriter.
 */
public class SpeechSynthesizer {

    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String PARAM_AUTH_SN = "auth_sn";
    public static final String MIX_MODE_DEFAULT = "DEFAULT";

    /**
     * setParam looks names up here first, then falls back to TtsParamKey.valueOf, so "speaker" and
     * "ONLINE_SPEAKER" reach the same key.
     */
    private static final Map<String, TtsParamKey> PARAM_KEYS = new HashMap<>();

    static {
        PARAM_KEYS.put(PARAM_TTS_TEXT_MODEL_FILE, TtsParamKey.OFFLINE_MODEL);
        PARAM_KEYS.put(PARAM_TTS_SPEECH_MODEL_FILE, TtsParamKey.OFFLINE_SPEAKER);
        PARAM_KEYS.put(PARAM_SPEAKER, TtsParamKey.ONLINE_SPEAKER);
        PARAM_KEYS.put(PARAM_MIX_MODE, TtsParamKey.MIX_MODE);
        PARAM_KEYS.put(PARAM_AUTH_SN, TtsParamKey.AUTH_SERIAL_NUMBER);
    }

    private static final SpeechSynthesizer INSTANCE = new SpeechSynthesizer();

    /**
     * Insertion order lets setAppId replay values in the order they were first set; setting a key
     * again updates the value but keeps its original place.
     */
    private final Map<TtsParamKey, String> params = new LinkedHashMap<>();
    private final Dispatcher dispatcher = new Dispatcher();
    /**
     * One thread with an unbounded queue: the init task and each text run one after another in the
     * order they were submitted. The limit on waiting texts is enforced in batchSpeak, not by the
     * queue.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), new NamedThreadFactory("synth", "tts"));
    /**
     * Raised by stop; a request queued under an earlier value does not run.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Starts empty, so setAppId(null) or setAppId("") returns early before any other id is set.
     */
    private String appId = "";
    private TtsParamSetter paramSetter = new TtsParamSetter(appId);
    private volatile SpeechSynthesizerListener listener;
    private TtsMode ttsMode;
    private volatile MultiModeSynthesizer synthesizer;
    /**
     * The setter the current synthesizer was built with; initTts compares it by identity with
     * paramSetter to detect a replacement by setAppId.
     */
    private volatile TtsParamSetter synthesizerParams;
    private volatile SpeechWriter player;
    /**
     * The request the worker began last, read by stop from other threads; it is set even for a
     * stale request that then returns without running.
     */
    private volatile SynthesisRequest current;
    /**
     * Raised by stop after stopAll; the next request that runs lowers it and applies the config
     * again.
     */
    private volatile boolean paramsCleared;

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        TtsGlobalContext.getInstance().setContext(context);
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the PARAM_* keys and the names of TtsParamKey's constants. Returns 0, or the
     * TTS_PARAMETER_INVALID code for an unknown key or a value the key rejects.
     */
    public synchronized int setParam(String key, String value) {
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for null, and both are caught below.
        TtsParamKey paramKey = PARAM_KEYS.get(key);
        if (paramKey == null) {
            try {
                paramKey = TtsParamKey.valueOf(key);
            } catch (RuntimeException e) {
                return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
            }
        }
        int result = paramSetter.setParam(paramKey, value);
        // A rejected value is not stored, so the previously accepted one stays in place for
        // replay.
        if (result == 0) {
            params.put(paramKey, value);
        }
        return result;
    }

    /**
     * The parameters set so far, also those set before, carry over to a new app id.
     */
    public synchronized int setAppId(String appId) {
        // Null counts as the empty id, and an unchanged id keeps the current setter.
        if (this.appId.equals(appId == null ? "" : appId)) {
            return 0;
        }
        this.appId = appId == null ? "" : appId;
        // The running synthesizer keeps using the old setter until initTts notices this new one
        // and rebuilds; the replay ignores results because each value was accepted before.
        paramSetter = new TtsParamSetter(this.appId);
        for (Map.Entry<TtsParamKey, String> entry : params.entrySet()) {
            paramSetter.setParam(entry.getKey(), entry.getValue());
        }
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        int result = setParam(TtsParamKey.API_KEY.name(), apiKey);
        // The secret key is set only when the API key was accepted; otherwise the first failing
        // code is returned.
        return result != 0 ? result : setParam(TtsParamKey.SECRET_KEY.name(), secretKey);
    }

    /**
     * Initializes the engines for the mode on the worker thread; an error of theirs reaches
     * onError with a null utterance id. It also starts the hourly configuration fetch and, with
     * ENABLE_UPLOAD_LOG 1, the upload of the log files.
     */
    public synchronized int initTts(TtsMode ttsMode) {
        this.ttsMode = ttsMode;
        // Rebuilds on the first call or after setAppId replaced paramSetter; a repeat call with
        // the same setter reuses the engines and only queues another init.
        if (synthesizer == null || synthesizerParams != paramSetter) {
            synthesizerParams = paramSetter;
            synthesizer = new MultiModeSynthesizer(appId, paramSetter, dispatcher);
            player = new SpeechWriter(paramSetter.getPlayerConfig(), dispatcher);
        }
        TtsConfig config = paramSetter.getConfig();
        DynamicConfigurationServer.getInstance().start(config);
        DynamicConfigurationServer.getInstance().scheduleRequest();
        if (config.isUploadLogEnabled()) {
            SpeechLogUploader.uploadLogs(config);
        }
        // Captured so the init task uses the synthesizer built here, even if a later initTts
        // replaces the field.
        final MultiModeSynthesizer engines = synthesizer;
        worker.execute(() -> {
            TtsError error = engines.initEngine(ttsMode);
            if (error != null) {
                dispatcher.onError(null, error);
            }
        });
        // Returns before the engines are ready; an init failure arrives later through onError with
        // a null utterance id.
        return 0;
    }

    /**
     * Speaks the text as utterance "0".
     */
    public int speak(String text) {
        SpeechSynthesizeBag bag = new SpeechSynthesizeBag();
        bag.setText(text);
        bag.setUtteranceId("0");
        return batchSpeak(Collections.singletonList(bag));
    }

    /**
     * Queues the texts in order. When a text is refused none is queued: onError tells of the
     * first refused text and its code is returned.
     */
    public synchronized int batchSpeak(List<SpeechSynthesizeBag> bags) {
        // Every text is checked before anything is queued, and the refusal carries the first bad
        // bag's utterance id.
        for (SpeechSynthesizeBag bag : bags) {
            TtsErrorEnum error = TtsFileUtils.validateText(bag.getText());
            if (error != null) {
                return dispatcher.onError(bag.getUtteranceId(), new TtsError(error, error.getCode(), null));
            }
        }
        // An empty batch returns 0, even before initTts has been called.
        if (bags.isEmpty()) {
            return 0;
        }
        TtsErrorEnum error = null;
        if (synthesizer == null) {
            error = TtsErrorEnum.TTS_UNINITIALIZED;
        } else if (worker.getQueue().size() + bags.size() > paramSetter.getConfig().getMaxQueueSize()) {
            error = TtsErrorEnum.TTS_QUEUE_IS_FULL;
        }
        if (error != null) {
            return dispatcher.onError(bags.get(0).getUtteranceId(), new TtsError(error, error.getCode(), null));
        }
        for (SpeechSynthesizeBag bag : bags) {
            // Each request gets a new serial from a random UUID, while the caller's utterance id
            // is passed through as given, duplicates included.
            SynthesisRequest request = new SynthesisRequest(bag.getText(), bag.getUtteranceId(), ttsMode,
                    SynthMethod.SPEAK, SnUtils.build(UUID.randomUUID().toString(), 0));
            // Captures the generation at queue time; after a later stop, run returns without
            // synthesizing.
            int queuedIn = generation.get();
            worker.execute(() -> run(request, queuedIn));
        }
        return 0;
    }

    private void run(SynthesisRequest request, int queuedIn) {
        // Assigned before the generation check, so stop can always reach the request the worker
        // holds.
        current = request;
        if (queuedIn != generation.get()) {
            return;
        }
        MultiModeSynthesizer engines = synthesizer;
        // After a stop, the engine parameters are applied again from the setter the synthesizer
        // was built with, before any synthesis.
        if (paramsCleared) {
            paramsCleared = false;
            engines.setEngineParams(synthesizerParams.getConfig());
        }
        RemainTimeTracker.getInstance(synthesizerParams.getConfig().getModule()).start();
        String utteranceId = request.getUtteranceId();
        dispatcher.onSynthesizeStart(utteranceId);
        TtsError error = engines.synthesize(request);
        // A stopped request gets no finish or error callback and no end marker.
        if (request.isStopped()) {
            return;
        }
        if (error != null) {
            dispatcher.onError(utteranceId, error);
            return;
        }
        dispatcher.onSynthesizeFinish(utteranceId);
        // A chunk with no source or audio, marked completed on the request's stream, follows that
        // request's audio chunks and marks their end for the player.
        SpeechData end = new SpeechData(null, player, request.getStream());
        end.setCompleted(true);
        player.write(end);
    }

    /**
     * Drops the queued texts, stops the one being synthesized and silences the player.
     */
    public int stop() {
        // Raised first, so no queued task can start synthesizing while the running request is
        // being stopped.
        generation.incrementAndGet();
        SynthesisRequest request = current;
        if (request != null) {
            request.stop();
        }
        MultiModeSynthesizer engines = synthesizer;
        if (engines != null) {
            engines.stopAll();
            // stopAll clears the mix policy's config; the next request sets it again.
            paramsCleared = true;
            // The player is built together with the synthesizer in initTts.
            player.stop();
        }
        return 0;
    }

    /**
     * Hands the engines' audio to the listener and the player, and every callback to the
     * listener set at the time.
     */
    private class Dispatcher implements SpeechSynthesizerListener, SynthesizerListener {

        @Override
        public void onSynthesizeDataArrived(SynthesisRequest request, SpeechSource source, byte[] audio,
                SampleRate rate, int progress) {
            // Chunks of a stopped request are dropped before either the listener or the player
            // sees them.
            if (request.isStopped()) {
                return;
            }
            onSynthesizeDataArrived(request.getUtteranceId(), audio, progress, source.getEngineType());
            SpeechData data = new SpeechData(source, player, request.getStream());
            data.setAudioData(audio);
            data.setSampleRate(rate);
            data.setProgress(progress);
            data.setText(request.getText());
            // Counted in characters, the same unit as progress, so "hello" gives 5 and the last
            // chunk reports progress 5.
            data.setTotalLength(request.getText().length());
            // Indices follow the order in which chunks arrive on this request's stream.
            data.setChunkIndex(request.getStream().nextChunkIndex());
            player.write(data);
        }

        /**
         * Folds the detail message into the description and returns the kind's code, so callers
         * can report and return in one step.
         */
        int onError(String utteranceId, TtsError error) {
            onError(utteranceId, new SpeechError(error.getCode(), error.getDescription()));
            return error.getCode();
        }

        @Override
        public void onSynthesizeStart(String utteranceId) {
            // Read once into a local so a listener swapped concurrently cannot become null between
            // the check and the call; with no listener the event is dropped.
            SpeechSynthesizerListener target = listener;
            if (target != null) {
                target.onSynthesizeStart(utteranceId);
            }
        }

        @Override
        public void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress, int engineType) {
            SpeechSynthesizerListener target = listener;
            if (target != null) {
                target.onSynthesizeDataArrived(utteranceId, audioData, progress, engineType);
            }
        }

        @Override
        public void onSynthesizeFinish(String utteranceId) {
            SpeechSynthesizerListener target = listener;
            if (target != null) {
                target.onSynthesizeFinish(utteranceId);
            }
        }

        @Override
        public void onSpeechStart(String utteranceId) {
            SpeechSynthesizerListener target = listener;
            if (target != null) {
                target.onSpeechStart(utteranceId);
            }
        }

        @Override
        public void onSpeechProgressChanged(String utteranceId, int progress) {
            SpeechSynthesizerListener target = listener;
            if (target != null) {
                target.onSpeechProgressChanged(utteranceId, progress);
            }
        }

        @Override
        public void onSpeechFinish(String utteranceId) {
            SpeechSynthesizerListener target = listener;
            if (target != null) {
                target.onSpeechFinish(utteranceId);
            }
        }

        @Override
        public void onError(String utteranceId, SpeechError speechError) {
            SpeechSynthesizerListener target = listener;
            if (target != null) {
                target.onError(utteranceId, speechError);
            }
        }
    }
}
