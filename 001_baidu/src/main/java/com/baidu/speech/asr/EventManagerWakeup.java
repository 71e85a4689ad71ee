package com.baidu.speech.asr;

import android.content.Context;

/**
 * The wake-up manager ("wp"): posts its commands (wp.start, wp.stop, wak.kwd_volume,
 * wak.kwd_log_level) to the native wake-up core. Without a linked core, wp.start is answered with
 * wp.error and wp.exit.
 */
public class EventManagerWakeup extends CoreEventManager {

    public EventManagerWakeup(Context context) {
        super(context, "WakeupCore");
    }

    @Override
    protected void answerWithoutCore(String name) {
        if ("wp.start".equals(name)) {
            sendEvent("wp.error", ASREngine.errorResult(null), null, 0, 0);
            sendEvent("wp.exit", "{}", null, 0, 0);
        }
    }
}
