package com.baidu.tts;

/**
 * The engine a piece of audio comes from, with the engine type the listener reports.
 */
public enum SpeechSource {
    /**
     * These values reach the listener as engine types, so renumbering changes what it reports.
     */
    ONLINE(0),
    OFFLINE(1);

    private final int engineType;

    SpeechSource(int engineType) {
        this.engineType = engineType;
    }

    public int getEngineType() {
        return engineType;
    }
}
