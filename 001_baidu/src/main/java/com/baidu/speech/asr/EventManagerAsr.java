/*
 * Recognition manager whose commands skip the base class's core, since it passes a null type, and
 * go to an ASREngine on LEFTCONNECT. Both onEvent overloads forward to sendEvent, so the listeners
 * get engine events on the main thread, without the vip flag.
 */
package com.baidu.speech.asr;

import android.content.Context;

import com.baidu.speech.SpeechConstant;

/**
 * The recognition manager ("asr"): its commands drive an ASREngine, and the engine's events come
 * back through AsrCallbackManager to the listeners.
 */
public class EventManagerAsr extends CoreEventManager implements ASRListener {

    private final ASREngine mEngine;

    public EventManagerAsr(Context context) {
        super(context, null);
        mEngine = new ASREngine(context, SpeechConstant.LEFTCONNECT);
        mEngine.setListener(this);
    }

    @Override
    protected void postCommand(String name, String params, byte[] data) {
        mEngine.postEvent(name, params, data);
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        sendEvent(name, params, data, offset, length);
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length, boolean vip) {
        sendEvent(name, params, data, offset, length);
    }

    public void removeAsrAllListener() {
        removeAllListeners();
    }
}
