package com.baidu.speech.asr;

import android.content.Context;

import com.baidu.speech.core.BDSSDKLoader;

/**
 * The wake-up manager ("wp"): posts its commands (wp.start, wp.stop, wak.kwd_volume,
 * wak.kwd_log_level) to the native wake-up core. Without a linked core, wp.start is answered with
 * wp.error and wp.exit.
 */
public class EventManagerWakeup extends CoreEventManager {

    private final BDSSDKLoader.BDSSDKInterface mCore;

    public EventManagerWakeup(Context context) {
        super(context);
        mCore = ASREngine.getCore(context, "WakeupCore");
    }

    @Override
    protected void postCommand(String name, String params, byte[] data) {
        if (mCore != null) {
            ASREngine.postToCore(mCore, name, params, data);
        } else if ("wp.start".equals(name)) {
            sendEvent("wp.error", ASREngine.errorResult(null), null, 0, 0);
            sendEvent("wp.exit", "{}", null, 0, 0);
        }
    }
}
