package com.baidu.speech.asr;

import android.content.Context;

import com.baidu.speech.core.BDSMessage;
import com.baidu.speech.core.BDSParamBase;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.utils.LogUtil;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Java side of the native recognition core: posts the recognizer's commands to the core that
 * BDSSDKLoader hands out. Without a linked core, asr.start is answered at once, through
 * AsrCallbackManager, with asr.error (ERROR_NO_CORE), its asr.finish and asr.exit.
 */
public class ASREngine {

    private static final String TAG = ASREngine.class.getSimpleName();

    /** A command that no linked native core can run: error 5 (client side), sub error 5001. */
    public static final int ERROR_NO_CORE = 5001;
    public static final String ERROR_NO_CORE_DESC = "Speech core support is not linked in package";

    private static volatile boolean sWorking;

    private final int mId;
    private final BDSSDKLoader.BDSSDKInterface mCore;
    private ASRListener mListener;

    public ASREngine(Context context, int id) {
        mId = id;
        mCore = getCore(context, "ASRCore");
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
        if ("asr.start".equals(cmd) && mListener != null) {
            String sn = UUID.randomUUID().toString();
            AsrCallbackManager callbacks = AsrCallbackManager.getInstance();
            callbacks.handleCallback(mListener, sn, 1, 0, "asr.start", "");
            callbacks.handleCallback(mListener, sn, 1, 0, "asr.error", errorResult(sn));
            callbacks.handleCallback(mListener, sn, 1, 0, "asr.exit", "{}");
        }
    }

    /** The core of the given type, or null when it is not linked or fails to initialise. */
    static BDSSDKLoader.BDSSDKInterface getCore(Context context, String type) {
        try {
            BDSSDKLoader.loadLibraries();
            BDSSDKLoader.BDSSDKInterface core = BDSSDKLoader.getSDKObjectForSDKType(type, context);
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
            json.put("error", ERROR_NO_CORE / 1000);
            json.put("desc", ERROR_NO_CORE_DESC);
            json.put("sub_error", ERROR_NO_CORE);
            json.putOpt("sn", sn);
        } catch (JSONException e) {
            LogUtil.printVoiceLog(TAG, e);
        }
        return json.toString();
    }
}
