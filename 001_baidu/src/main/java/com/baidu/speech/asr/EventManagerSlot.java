package com.baidu.speech.asr;

import android.content.Context;

import com.baidu.speech.SpeechConstant;
import com.baidu.speech.core.BDSMessage;
import com.baidu.speech.core.BDSSDKLoader;

/**
 * The slot upload manager ("slot"): posts uploader.start and uploader.cancel to the native upload
 * core and hands each UPLOAD.callback of the core to the listeners as uploader.finish, its params
 * the core's cb.upload.result.string (the server's answer, or the error). Without a linked core,
 * uploader.start is answered with an uploader.finish that carries the error.
 */
public class EventManagerSlot extends CoreEventManager {

    public EventManagerSlot(Context context) {
        super(context, "UploadCore");
    }

    @Override
    protected void answerWithoutCore(String name) {
        // Only uploader.start is answered; uploader.cancel without a core does nothing.
        if ("uploader.start".equals(name)) {
            // Posted to the main looper, so the event arrives after send has returned. It has no
            // sn.
            sendEvent("uploader.finish", ASREngine.errorResult(null), null, 0, 0);
        }
    }

    @Override
    public void receiveCoreEvent(BDSMessage event, BDSSDKLoader.BDSSDKInterface fromCoreInstance) {
        // Other core messages are ignored. The core's data is not forwarded.
        if (SpeechConstant.UPLOAD_CALLBACK_NAME.equals(event.m_messageName)) {
            sendEvent(SpeechConstant.CALLBACK_EVENT_UPLOAD_FINISH,
                    DcsControl.getStringFromBDSMessage(event, SpeechConstant.CALLBACK_UPLOAD_RESULT), null, 0, 0);
        }
    }
}
