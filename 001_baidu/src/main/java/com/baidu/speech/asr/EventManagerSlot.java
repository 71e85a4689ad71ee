package com.baidu.speech.asr;

import android.content.Context;

/**
 * The slot upload manager ("slot"): posts uploader.start and uploader.cancel to the native upload
 * core. Without a linked core, uploader.start is answered with an uploader.finish that carries the
 * error.
 */
public class EventManagerSlot extends CoreEventManager {

    public EventManagerSlot(Context context) {
        super(context, "UploadCore");
    }

    @Override
    protected void answerWithoutCore(String name) {
        if ("uploader.start".equals(name)) {
            sendEvent("uploader.finish", ASREngine.errorResult(null), null, 0, 0);
        }
    }
}
