package com.baidu.speech;

import android.content.Context;

import com.baidu.speech.asr.EventManagerAsr;
import com.baidu.speech.asr.EventManagerDcs;
import com.baidu.speech.asr.EventManagerMic;
import com.baidu.speech.asr.EventManagerSlot;
import com.baidu.speech.asr.EventManagerWakeup;

/**
 * Creates a new event manager of a type on each call: "asr" recognition, "wp" wake-up, "slot"
 * slot upload, "mic" microphone, "dcs" event post; null for another type.
 */
public final class EventManagerFactory {

    /**
     * Only static use.
     */
    private EventManagerFactory() {
    }

    /**
     * Each call builds a fresh manager, so callers must keep the one they use. A null or unknown
     * type gives null.
     */
    public static synchronized EventManager create(Context context, String type) {
        if ("asr".equals(type)) {
            return new EventManagerAsr(context);
        } else if ("wp".equals(type)) {
            return new EventManagerWakeup(context);
        } else if ("slot".equals(type)) {
            return new EventManagerSlot(context);
        } else if ("mic".equals(type)) {
            return new EventManagerMic(context);
        } else if ("dcs".equals(type)) {
            return new EventManagerDcs(context);
        }
        return null;
    }
}
