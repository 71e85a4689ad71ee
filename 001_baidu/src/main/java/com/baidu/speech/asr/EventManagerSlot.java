package com.baidu.speech.asr;

import android.content.Context;

import com.baidu.speech.core.BDSSDKLoader;

/**
 * The slot upload manager ("slot"): posts uploader.start and uploader.cancel to the native upload
 * core. Without a linked core, uploader.start is answered with an uploader.finish that carries the
 * error.
 */
public class EventManagerSlot extends CoreEventManager {

    private final BDSSDKLoader.BDSSDKInterface mCore;

    public EventManagerSlot(Context context) {
        super(context);
        mCore = ASREngine.getCore(context, "UploadCore");
    }

    @Override
    protected void postCommand(String name, String params, byte[] data) {
        if (mCore != null) {
            ASREngine.postToCore(mCore, name, params, data);
        } else if ("uploader.start".equals(name)) {
            sendEvent("uploader.finish", ASREngine.errorResult(null), null, 0, 0);
        }
    }
}
