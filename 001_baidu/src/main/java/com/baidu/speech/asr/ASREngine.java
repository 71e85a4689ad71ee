package com.baidu.speech.asr;

import android.content.Context;

import com.baidu.speech.core.BDSMessage;
import com.baidu.speech.core.BDSParamBase;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.utils.JsonUtil;
import com.baidu.speech.utils.LogUtil;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Java side of the native recognition core: posts the recognizer's commands to the core that
 * BDSSDKLoader hands out, and hands the core's ASR.callback events to AsrCallbackManager (through
 * ASRMutiplyProcManager when asr.enable-mutiply-speech is 1). Without a linked core, asr.start is
 * answered at once, through AsrCallbackManager, with asr.error (ERROR_NO_CORE), its asr.finish and
 * asr.exit.
 */
public class ASREngine implements BDSSDKLoader.BDSCoreEventListener {

    private static final String TAG = ASREngine.class.getSimpleName();

    /** A command that no linked native core can run: error 5 (client side), sub error 5001. */
    public static final int ERROR_NO_CORE = 5001;
    public static final String ERROR_NO_CORE_DESC = "Speech core support is not linked in package";

    /** The events of the core's ASR.callback, by their cb.asr.status.int. */
    public static final String[] CORE_EVENTS = {"asr.start", "asr.ready", "asr.begin", "asr.partial",
            "asr.end", "asr.finish", "asr.error", "asr.cancel", "asr.exit",
            "asr.loaded", "asr.unloaded", "tts.first.played", "tts.end.played"};

    /**
     * Static, so one flag is shared by every engine.
     */
    private static volatile boolean sWorking;

    private final int mId;
    private final BDSSDKLoader.BDSSDKInterface mCore;
    private ASRListener mListener;
    private boolean mMultiply;

    public ASREngine(Context context, int id) {
        mId = id;
        // A null core sends commands to the fallback answer in postEvent.
        mCore = getCore(context, "ASRCore");
        if (mCore != null) {
            mCore.setListener(this);
        }
    }

    /** True from a start that a core accepted until a stop or cancel. */
    public static boolean isWorking() {
        return sWorking;
    }

    /** SpeechConstant.LEFTCONNECT or RIGHTCONNECT. */
    public int getCurrentId() {
        return mId;
    }

    public void setListener(ASRListener listener) {
        mListener = listener;
    }

    public void postEvent(String cmd, String params, byte[] data) {
        if (mCore != null) {
            if ("asr.start".equals(cmd)) {
                // Read before posting and kept for the whole session's events in receiveCoreEvent.
                mMultiply = JsonUtil.toJSON(params).optInt("asr.enable-mutiply-speech", 0) == 1;
            }
            // The flag changes only when the core accepts the command, which it signals with 0.
            if (postToCore(mCore, cmd, params, data) == 0) {
                if ("asr.start".equals(cmd)) {
                    sWorking = true;
                } else if ("asr.stop".equals(cmd) || "asr.cancel".equals(cmd)) {
                    sWorking = false;
                }
            }
            return;
        }
        LogUtil.w(TAG, "no recognition core for " + cmd);
        // Without a core, only asr.start is answered; every other command is just logged. One
        // fresh sn ties the start, error and exit events together.
        if ("asr.start".equals(cmd) && mListener != null) {
            String sn = UUID.randomUUID().toString();
            AsrCallbackManager callbacks = AsrCallbackManager.getInstance();
            callbacks.handleCallback(mListener, sn, 1, 0, "asr.start", "");
            callbacks.handleCallback(mListener, sn, 1, 0, "asr.error", errorResult(sn));
            callbacks.handleCallback(mListener, sn, 1, 0, "asr.exit", "{}");
        }
    }

    @Override
    public void receiveCoreEvent(BDSMessage event, BDSSDKLoader.BDSSDKInterface fromCoreInstance) {
        int status = DcsControl.getIntFromBDSMessage(event, "cb.asr.status.int");
        // Other messages, and statuses outside CORE_EVENTS, never reach the listener.
        if (mListener == null || !"ASR.callback".equals(event.m_messageName) || status < 0 || status >= CORE_EVENTS.length) {
            return;
        }
        String name = CORE_EVENTS[status];
        String sn = DcsControl.getStringFromBDSMessage(event, "cb.asr.sn.string");
        int snIndex = DcsControl.getIntFromBDSMessage(event, "cb.asr.sn_index.int");
        int decodeType = DcsControl.getIntFromBDSMessage(event, "cb.asr.dec_type.int");
        String result = DcsControl.getStringFromBDSMessage(event, "cb.asr.result.string");
        // For errors, the core's result string is replaced by a JSON built from its error fields.
        if ("asr.error".equals(name)) {
            JSONObject error = new JSONObject();
            JsonUtil.safePut(error, "error", DcsControl.getIntFromBDSMessage(event, "cb.error.domain.int16_t"));
            JsonUtil.safePut(error, "sub_error", DcsControl.getIntFromBDSMessage(event, "cb.error.code.int16_t"));
            JsonUtil.safePut(error, "desc", DcsControl.getStringFromBDSMessage(event, "cb.error.desc.string"));
            JsonUtil.safePut(error, "sn", sn);
            result = error.toString();
        }
        byte[] data = event.m_messageData;
        int length = data == null ? 0 : data.length;
        // With several utterances at once, a result of an utterance older than one already ended
        // is dropped.
        if (mMultiply && ("asr.partial".equals(name) || "asr.end".equals(name) || "asr.error".equals(name))
                && ASRMutiplyProcManager.getInstance().addASRMutiplyResult(sn, snIndex, result,
                ASRMutiplyProcManager.ASRMutiplyResult.DCS_DATA_TYPE, result, data, 0, length) < 0) {
            return;
        }
        // The flag also clears when the core itself ends a session, not only on a posted stop or
        // cancel.
        if ("asr.finish".equals(name) || "asr.error".equals(name) || "asr.cancel".equals(name)) {
            sWorking = false;
        }
        // The whole data array goes on, from offset 0.
        AsrCallbackManager.getInstance().handleCallback(mListener, sn, snIndex, decodeType, name, result, data, 0, length);
    }

    /** The core of the given type, or null when it is not linked or fails to initialise. */
    static BDSSDKLoader.BDSSDKInterface getCore(Context context, String type) {
        // Catching Throwable means an Error from loading the libraries also gives null, not just
        // an exception.
        try {
            BDSSDKLoader.loadLibraries();
            BDSSDKLoader.BDSSDKInterface core = BDSSDKLoader.getSDKObjectForSDKType(type, context);
            // A core that exists but did not initialise counts as absent.
            if (core != null && core.instanceInitialized()) {
                return core;
            }
        } catch (Throwable e) {
            LogUtil.printVoiceLog(TAG, e);
        }
        return null;
    }

    /** Posts a command with its JSON parameters and data; returns the core's result, 0 = accepted. */
    static int postToCore(BDSSDKLoader.BDSSDKInterface core, String cmd, String params, byte[] data) {
        BDSMessage message = new BDSMessage();
        message.m_messageName = cmd;
        message.m_messageParams = new HashMap<String, BDSParamBase>();
        // With null params, the message has no params.string entry.
        if (params != null) {
            message.m_messageParams.put("params.string", BDSParamBase.objectParam(params, "java.lang.String"));
        }
        if (data != null) {
            message.m_messageData = data;
            message.m_dataOffset = data.length;
        }
        return core.postMessage(message);
    }

    /** {"error":5,"desc":ERROR_NO_CORE_DESC,"sub_error":5001}, with the sn when one is given. */
    static String errorResult(String sn) {
        JSONObject json = new JSONObject();
        try {
            // Integer division: 5001 / 1000 = 5.
            json.put("error", ERROR_NO_CORE / 1000);
            json.put("desc", ERROR_NO_CORE_DESC);
            json.put("sub_error", ERROR_NO_CORE);
            // putOpt leaves sn out when it is null, as in the slot manager's answer.
            json.putOpt("sn", sn);
        } catch (JSONException e) {
            LogUtil.printVoiceLog(TAG, e);
        }
        return json.toString();
    }
}
