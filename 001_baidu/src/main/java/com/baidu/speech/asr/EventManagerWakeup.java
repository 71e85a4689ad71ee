package com.baidu.speech.asr;

import android.content.Context;

import com.baidu.speech.SpeechConstant;
import com.baidu.speech.core.BDSMessage;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.spil.sdk.aec.PlayCache;
import com.baidu.speech.upload.AudioUploadManager;
import com.baidu.speech.utils.JsonUtil;

import org.json.JSONObject;

/**
 * The wake-up manager ("wp"): posts its commands (wp.start, wp.stop, wak.kwd_volume,
 * wak.kwd_log_level) to the native wake-up core and hands the core's WAKEUP.callback events to the
 * listeners: wp.data with the word, the wake-up sn and the audio package where the word ends
 * (wakeupTime, as startAsr takes it), wp.error with error, sub_error and desc. Without a linked
 * core, wp.start is answered with wp.error and wp.exit.
 */
public class EventManagerWakeup extends CoreEventManager {

    /** The events of the core's WAKEUP.callback, by their cb.wak.status.int. */
    public static final String[] CORE_EVENTS = {SpeechConstant.CALLBACK_EVENT_WAKEUP_READY,
            SpeechConstant.CALLBACK_EVENT_WAKEUP_SUCCESS, SpeechConstant.CALLBACK_EVENT_WAKEUP_ERROR,
            SpeechConstant.CALLBACK_EVENT_WAKEUP_STOPED};

    public EventManagerWakeup(Context context) {
        super(context, "WakeupCore");
    }

    @Override
    protected void answerWithoutCore(String name) {
        // Only wp.start is answered when no core is linked; every other command is dropped without
        // an event.
        if ("wp.start".equals(name)) {
            // An error then an exit, so a listener waiting for wp.exit is released after a failed
            // start.
            sendEvent("wp.error", ASREngine.errorResult(null), null, 0, 0);
            sendEvent("wp.exit", "{}", null, 0, 0);
        }
    }

    @Override
    public void receiveCoreEvent(BDSMessage event, BDSSDKLoader.BDSSDKInterface fromCoreInstance) {
        int status = DcsControl.getIntFromBDSMessage(event, SpeechConstant.CALLBACK_WAK_STATUS);
        // Other messages, and statuses outside CORE_EVENTS, are dropped here so the index below
        // stays in range.
        if (!SpeechConstant.WAKEUP_CALLBACK_NAME.equals(event.m_messageName) || status < 0 || status >= CORE_EVENTS.length) {
            return;
        }
        // The status is the array index: 0 ready, 1 success, 2 error, 3 stopped.
        String name = CORE_EVENTS[status];
        // Ready and stopped events go out with these empty params, as "{}".
        JSONObject params = new JSONObject();
        if (SpeechConstant.CALLBACK_EVENT_WAKEUP_SUCCESS.equals(name)) {
            JsonUtil.safePut(params, "word", DcsControl.getStringFromBDSMessage(event, SpeechConstant.CALLBACK_WAK_WORD));
            JsonUtil.safePut(params, "wake_sn", DcsControl.getStringFromBDSMessage(event, SpeechConstant.CALL_BACK_WAK_DCI_WAK_SN));
            // The end sequence is stored as an int under WAKEUP_TIME and read back below as text.
            JsonUtil.safePut(params, SpeechConstant.WAKEUP_TIME, DcsControl.getIntFromBDSMessage(event, SpeechConstant.CALL_BACK_WAK_END_SEQ));
            // The wake-up audio is collected for upload (when the switch allows).
            AudioUploadManager.getInstance().onWakeupTriggered(params.optString("wake_sn"), params.optString("word"),
                    params.optString(SpeechConstant.WAKEUP_TIME), PlayCache.isPlay, params.toString());
        } else if (SpeechConstant.CALLBACK_EVENT_WAKEUP_ERROR.equals(name)) {
            JsonUtil.safePut(params, "error", DcsControl.getIntFromBDSMessage(event, SpeechConstant.CALLBACK_ERROR_DOMAIN));
            JsonUtil.safePut(params, "sub_error", DcsControl.getIntFromBDSMessage(event, SpeechConstant.CALLBACK_ERROR_CODE));
            JsonUtil.safePut(params, "desc", DcsControl.getStringFromBDSMessage(event, SpeechConstant.CALLBACK_ERROR_DESC));
        }
        // Sent for all four statuses, after the upload hand-off for a success.
        sendEvent(name, params.toString(), null, 0, 0);
    }
}
