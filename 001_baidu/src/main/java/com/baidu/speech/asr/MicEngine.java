/*
 * Parses a JSON parameter string and, if the app holds audio recording permission, starts or stops
 * the shared microphone stream in MicInputStreamMic, handing it the listener registered through
 * setListener. Without permission, any command only reports error 3001 to that listener as a
 * "mic.started" event and returns it.
 */
package com.baidu.speech.asr;

import android.Manifest;
import android.content.Context;

import com.baidu.speech.IEventListener;
import com.baidu.speech.audio.MicInputStreamMic;
import com.baidu.speech.core.BDSErrorDescription;
import com.baidu.speech.utils.AsrError;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class MicEngine {

    private final static String TAG = MicEngine.class.getSimpleName();

    /**
     * Replaced on every postEvent call; null, empty or unparsable json gives an empty object, so
     * the optInt lookups fall back to their defaults.
     */
    private JSONObject mParams;
    private IEventListener mListener;

    private Context context;

    /**
     * 初始化
     */
    public MicEngine(Context ctx) throws Exception {
        context = ctx;
    }

    public BDSErrorDescription postEvent(String cmd, String json) {
        BDSErrorDescription err = null;


        try{
            if(null != json && !json.equals("")){
                mParams = new JSONObject(json);
            } else{
                mParams = new JSONObject();
            }
        }catch (JSONException e) {
            e.printStackTrace();
            mParams = new JSONObject();
        }

        // Checked before the command is read, so even "mic.stop" returns the error without
        // touching the microphone.
        if(!Utility.checkPermission(context, Manifest.permission.RECORD_AUDIO)){
            try {
                err = new BDSErrorDescription();
                err.errorCode = 3001;
                err.errorDescription = generateErrorResult(3001);
                mListener.onEvent("mic.started", err.errorDescription, null, 0, 0);
            } catch (Exception e) {
                // If the listener is not set yet, onEvent throws and is caught here; the error is
                // still returned.
                e.printStackTrace();
            }
            return err;
        }

        // Commands other than "mic.start" and "mic.stop" do nothing and return null.
        if (cmd.equals("mic.start")) {
            long startAudioPkgIndex = -1;
            // Only an exact value of 1 enables it; the default is 0.
            boolean enableMutiplySpeech = mParams.optInt("asr.enable-mutiply-speech", 0) == 1;
            int audioSource = mParams.optInt("audio.source", 1);
            int ret = MicInputStreamMic.startMic(audioSource, null, startAudioPkgIndex, enableMutiplySpeech, mListener);
            LogUtil.d(TAG, "mic.start, ret=" + ret);
        }
        else if (cmd.equals("mic.stop")) {
            int ret = MicInputStreamMic.stopMic(mListener);
            LogUtil.d(TAG, "mic.stop, ret=" + ret);
        }
        // Null when permission is granted; the codes from startMic and stopMic are only logged.
        return err;
    }

    /**
     * 注册listener
     */
    public void setListener(IEventListener asrListener) {
        this.mListener = asrListener;
    }

    private String generateErrorResult(int errorCode) {
        String desc = AsrError.getDescFromCode(errorCode);
        // The thousands digit is the error category: 3001 / 1000 = 3, giving
        // {"error":3,"desc":...,"sub_error":3001}.
        int error = errorCode / 1000;
        JSONObject errJson = new JSONObject();
        try {
            errJson.put("error", error);
            errJson.put("desc", desc);
            errJson.put("sub_error", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errJson.toString();
    }

}
