/*
 * Wraps a native event-post core loaded through BDSSDKLoader. The constructor loads the native
 * libraries and registers this object as the core's listener. postEvent turns a command name plus
 * a JSON parameter string into a BDSMessage of typed parameters and posts it. receiveCoreEvent
 * turns the core's callbacks into JSON events for the IEventListener given to setListener.
 * postEvent overwrites the shared mParams and mUrl on each call, and the callback path reads mUrl,
 * so start and error events report the URL chosen by the most recent start command.
 */
package com.baidu.speech.asr;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.speech.IEventListener;
import com.baidu.speech.SpeechConstant;
import com.baidu.speech.core.BDSErrorDescription;
import com.baidu.speech.core.BDSMessage;
import com.baidu.speech.core.BDSParamBase;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.net.QuicEngine;
import com.baidu.speech.utils.CommonParam;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Policy;
import com.baidu.speech.utils.Utility;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DcsControl implements BDSSDKLoader.BDSCoreEventListener
{
	private static final String TAG = "DcsControl";
    // uploader feature string literals.
    private static final String UPLOADER_CMD_CONFIG = "eventpost.config";
    /**
     * Command names compared in postEvent: only start and data get parameters filled in here, and
     * any other command, such as config or cancel, is posted with just its name.
     */
    private static final String UPLOADER_CMD_START = "eventpost.start";
    private static final String UPLOADER_CMD_DATA = "eventpost.data";
    private static final String UPLOADER_CMD_CANCEL = "eventpost.cancel";
    /**
     * Every parameter key ends in a type suffix (.int or .string) that matches the wrapper put
     * under it: BDSParamBase.intParam for .int and objectParam with a String for .string.
     */
    private static final String UPLOADER_NET_STATUS_KEY = "net.int";
    private static final String UPLOADER_PRODUCT_ID = "pdt.string";
    private static final String UPLOADER_URL = "upl_param_key_url.string";
    
    private static String ASR_PARAM_KEY_SAMPLE_RATE = "audio_sample_rate.int";
    private static String ASR_PARAM_KEY_CHUNK_KEY   = "chunk_key.string";	
    private static String PARAM_DUMI_CLIENT_ID    = "dumi_client_id.string";
    private static String PARAM_DCS_MESSAGEID    = "messageId.string";
    private static String ASR_PARAM_KEY_SERVER_AGENT_URL = "asr_param_key_server_agent_url.string";
    
    private static final String UPLOADER_CUID = "uid.string";
    private static final String UPLOADER_SN_STRING = "sn.string";
    private static String ASR_PARAM_KEY_APP = "asr_param_key_app.string";
    private static String ASR_PARAM_KEY_SDK_VERSION = "ver.string";    
    private static String ASR_PARAM_KEY_PLATFORM = "platform.string";
    private static String COMMON_PARAM_KEY_DEBUG_LOG_LEVEL = "common_param_key_debug_log_level.int";
    
    private static String DCS_PARAM_KEY_DCS_DATA= "dcs_data.string";
    private static String DCS_PARAM_KEY_DCS_PAM= "chunk_param.string";
    private static String DCS_PARAM_KEY_DCS_DATA_LEN = "dcs_data_len.int";
    
    
    /**
     * Status values read from "cb.asr.status.int" in core callbacks; asrCallBack switches on them
     * and ignores any other value.
     */
    private static final int EDcsEventPostPartial = 0;
    private static final int EDcsEventPostEnd = 1;
    private static final int EDcsEventPostError = 2;
    private static final int EDcsEventPostTTS = 3;
    private static final int EDcsEventPostCancel = 4;
    private static final int EDcsEventPostStart = 5;
    
    /**
     * Assigned once in the constructor and checked non-null and initialized there, so later
     * methods dereference it without a null check.
     */
    private BDSSDKLoader.BDSSDKInterface m_Uploadcore;    
    private Context context;
    private IEventListener mListener;
    private JSONObject mParams;
    /**
     * Server URL picked by the last start command; stays empty until one is posted, so earlier
     * callbacks report "" as requestUrl.
     */
    private String mUrl = "";
    
    /**
     * Throws if the libraries fail to load, the "DcsEventPostCore" type is not available, or its
     * native instance is not initialized; the listener is registered only after all three checks
     * pass.
     */
    public DcsControl(Context context) throws Exception 
    {
        this.context = context;
        try {
            BDSSDKLoader.loadLibraries();
        } catch (Exception e) {
            LogUtil.printVoiceLog(TAG, e);
            throw new Exception("Can not load so library");
        }
        m_Uploadcore = BDSSDKLoader.getSDKObjectForSDKType("DcsEventPostCore", context);
        if (m_Uploadcore == null) {
            throw new Exception("ASR core support is not linked in package");
        }
        if (!m_Uploadcore.instanceInitialized()) {
            throw new Exception("Failed initialize ASR Core native layer");
        }
        m_Uploadcore.setListener(this);
    }
    
    /**
     * Same as the three-argument form with no binary payload.
     */
    public BDSErrorDescription postEvent(String cmd, String params) {
    	return postEvent(cmd, params, null);
    }
    
	/**
	 * Returns null on success, an error with code -1 if the native instance is not initialized, or
	 * code -2 if postMessage returns non-zero. A null, empty or unparsable params string becomes
	 * an empty JSONObject, so every opt lookup below falls back to its default.
	 */
	public BDSErrorDescription postEvent(String cmd, String params, byte[] dumiData) 
    {
        int postResult = 0;
        BDSErrorDescription err = null;
        if (!m_Uploadcore.instanceInitialized()) {
            err = new BDSErrorDescription();
            err.errorCode = -1;
            err.errorDomain = 1;
            err.errorDescription = "JNI: ASR Core native layer is not initialized!";
            
            return err;
        }
        try {
            if (params != null && !params.equals("")) {
                mParams = new JSONObject(params);
            }
            else {
                mParams = new JSONObject();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
            mParams = new JSONObject();
        }
        
        if (!m_Uploadcore.instanceInitialized()) {
            err = null;
        } else {
            BDSMessage msg = new BDSMessage();
            msg.m_messageName = cmd;
            
            // Measured for every command but sent to the core only by the start and data branches.
            int netStatus = Utility.getWifiOr2gOr3G(context);
            
            if (UPLOADER_CMD_START.equals(cmd)) {
            	LogUtil.i(TAG, "startLcService network state (0: not available) %d", netStatus);
            	
            	// A null or empty payload leaves the message data unset; otherwise the whole array
            	// is attached and m_dataOffset is set to its full length.
            	if (dumiData != null && dumiData.length > 0) {
                    msg.m_messageData = dumiData;
                    msg.m_dataOffset = dumiData.length;
            	}
            	msg.m_messageParams = new HashMap<String, BDSParamBase>();
            	String pid = mParams.optString("pid");
            	// The caller's "decoder-server.url" wins; otherwise a built-in default URL is used
            	// and kept in mUrl for later callbacks.
            	mUrl = mParams.optString("decoder-server.url", // 优先取参数
            			"https://dueros-voice.baidu.com/dcs_event");
            	// Device id and app key fall back to values from Policy when the caller omits
            	// them.
            	String cuid = mParams.optString("decoder-server.uid", Policy.uid(context));
            	String app = mParams.optString("key", Policy.app(context));
            	msg.m_messageParams.put(UPLOADER_PRODUCT_ID,
            			BDSParamBase.objectParam(pid, "java.lang.String"));
            	msg.m_messageParams.put(ASR_PARAM_KEY_SAMPLE_RATE, BDSParamBase.intParam(16000));
            	msg.m_messageParams.put(UPLOADER_URL,
            			BDSParamBase.objectParam(mUrl, "java.lang.String"));
            	// Lookup order is "decoder-server.key", then "key", then an empty string.
            	String key = mParams.optString("decoder-server.key",
            			mParams.optString("key", ""));
            	msg.m_messageParams.put(ASR_PARAM_KEY_CHUNK_KEY,
            			BDSParamBase.objectParam(key,"java.lang.String"));
            	String dumiClientId = mParams.optString("dumi_client_id");
            	msg.m_messageParams.put(PARAM_DUMI_CLIENT_ID,
            			BDSParamBase.objectParam(dumiClientId,"java.lang.String"));
            	String messageId = mParams.optString("messageId");
            	msg.m_messageParams.put(PARAM_DCS_MESSAGEID,
            			BDSParamBase.objectParam(messageId,"java.lang.String"));
            	
        		try {
					// Stores only the host part globally, e.g. a URL with host h stores h; a
					// malformed URL is logged and the previous global value is kept.
					CommonParam.REQUEST_URL = new URL(mUrl).getHost();
				} catch (MalformedURLException e) {
					e.printStackTrace();
					LogUtil.printVoiceLog(TAG, e);
				}
        		// Lookup order is "decoder-server.agent.url", then "agent.url", then empty; the
        		// global is always overwritten, but the core receives the agent URL only when it
        		// is non-empty.
        		String agentUrl = mParams.optString("decoder-server.agent.url",
            			mParams.optString("agent.url",""));
        		CommonParam.AGENT_URL = agentUrl;
        		// The QUIC engine gets the device id and is initialized only when
        		// ConfigUtil.getNetType() is below 3 and no external engine is in use.
        		if (ConfigUtil.getNetType() < 3 && !QuicEngine.USE_EXTERNAL_ENGINE) {
            		QuicEngine.getInstance().setCuid(cuid);
            		QuicEngine.getInstance().init(context);
				}
        		if (!TextUtils.isEmpty(agentUrl)) {
        			msg.m_messageParams.put(ASR_PARAM_KEY_SERVER_AGENT_URL, BDSParamBase.objectParam(agentUrl, "java.lang.String"));
        		}
        		
            	// -1 is the "not given" sentinel, so an explicit -1 from the caller also leaves
            	// the log level unsent.
            	int logLevel = mParams.optInt("log_level", -1);
            	if (logLevel != -1) {
                	msg.m_messageParams.put(COMMON_PARAM_KEY_DEBUG_LOG_LEVEL,
                			BDSParamBase.intParam(logLevel));
            	}
            	
            	msg.m_messageParams.put(UPLOADER_CUID, BDSParamBase.objectParam(cuid, "java.lang.String"));
            	
            	// sn (glb）,缺省则生成一个rand的uuid
            	String glb = mParams.optString("decoder-server.glb",
            			UUID.randomUUID().toString());
            	// Without "decoder-server.glb" each start uses a fresh random UUID, so two such
            	// starts send different serial numbers.
            	msg.m_messageParams.put(UPLOADER_SN_STRING, BDSParamBase.objectParam(glb, "java.lang.String"));
            	
            	msg.m_messageParams.put(ASR_PARAM_KEY_APP, BDSParamBase.objectParam(app, "java.lang.String"));
            	String platformInfo = Policy.pfm(context);
            	msg.m_messageParams.put(ASR_PARAM_KEY_PLATFORM, BDSParamBase.objectParam(platformInfo, "java.lang.String"));
            	msg.m_messageParams.put(ASR_PARAM_KEY_SDK_VERSION, BDSParamBase.objectParam(Policy.ver(), "java.lang.String"));

            	msg.m_messageParams.put(UPLOADER_NET_STATUS_KEY,
            			BDSParamBase.intParam(netStatus));
            	
            	String dcsData = mParams.optString("dcs_data");
            	msg.m_messageParams.put(DCS_PARAM_KEY_DCS_DATA,
            			BDSParamBase.objectParam(dcsData,"java.lang.String"));
            	
            	String dcsDataPam = mParams.optString("dcs_data_pam");
            	msg.m_messageParams.put(DCS_PARAM_KEY_DCS_PAM,
            			BDSParamBase.objectParam(dcsDataPam,"java.lang.String"));
            	
            	// Only a positive max_data_len is used; 0, negative or absent falls back to
            	// SpeechConstant.DCS_EVENT_DATA_LEN, e.g. 4096 sends 4096 while 0 sends the
            	// current shared value.
            	int maxDataLen = mParams.optInt("max_data_len", -1);
            	msg.m_messageParams.put(DCS_PARAM_KEY_DCS_DATA_LEN,
            			BDSParamBase.intParam(maxDataLen > 0 ?
            					maxDataLen : SpeechConstant.DCS_EVENT_DATA_LEN)); // 每次事件的数据长度
            }
            
            // A data command sends only the message id, network status, dcs_data and the length
            // limit. Unlike start, it also writes a positive max_data_len back into the shared
            // SpeechConstant field, so a data call with 2048 makes later calls that omit the key
            // send 2048.
            if (UPLOADER_CMD_DATA.equals(cmd)) {
            	if (dumiData != null && dumiData.length > 0) {
                    msg.m_messageData = dumiData;
                    msg.m_dataOffset = dumiData.length;
            	}
            	msg.m_messageParams = new HashMap<String, BDSParamBase>();
            	
            	String messageId = mParams.optString("messageId");
            	msg.m_messageParams.put(PARAM_DCS_MESSAGEID,
            			BDSParamBase.objectParam(messageId,"java.lang.String"));
            	
            	msg.m_messageParams.put(UPLOADER_NET_STATUS_KEY,
            			BDSParamBase.intParam(netStatus));
            	
            	String dcsData = mParams.optString("dcs_data");
            	msg.m_messageParams.put(DCS_PARAM_KEY_DCS_DATA,
            			BDSParamBase.objectParam(dcsData,"java.lang.String"));
            	
            	int maxDataLen = mParams.optInt("max_data_len", -1);
            	msg.m_messageParams.put(DCS_PARAM_KEY_DCS_DATA_LEN,
            			BDSParamBase.intParam(maxDataLen > 0 ?
            					maxDataLen : SpeechConstant.DCS_EVENT_DATA_LEN)); // 每次事件的数据长度
            	if (maxDataLen > 0) {
            		SpeechConstant.DCS_EVENT_DATA_LEN = maxDataLen; // 设置一下最新值
            	}
            }
            
            
            LogUtil.i(TAG, "postMessage this:",this.toString(),", name:",msg.m_messageName,", params:",msg.getJsonParamsString());

            // A return of 0 means the core accepted the message; anything else is reported as
            // error code -2 with the value in the description.
            postResult = m_Uploadcore.postMessage(msg);
            
            if(postResult != 0)
            {
                err = new BDSErrorDescription();
                err.errorCode = -2;
                err.errorDomain = 1;
                err.errorDescription = "JNI: readyParamsAsrStart Call to Native layer returned error! err( "+postResult+" )";
            }
        }
        return err;
    }
    
    public void setListener(IEventListener asrListener) {
        mListener = asrListener;
    }
    
    /**
     * Only clears the core's listener so it stops calling back into this object; the core itself
     * is left in place.
     */
    public void release() {
        m_Uploadcore.setListener(null);
    }
    
    // 引擎回调
    @Override
    public void receiveCoreEvent(BDSMessage event, BDSSDKLoader.BDSSDKInterface fromCoreInstance) 
    {  
    	// Callbacks that arrive before setListener, or with a null event, are dropped without
    	// notice.
    	if (mListener != null && event != null) {
    		asrCallBack(event, mListener);
    	}
    }
    
    /**
     * Handles only messages named "DCSEVENTPOST.callback". A missing status reads as -10000, which
     * falls to the default branch and produces no event.
     */
    private void asrCallBack(BDSMessage event, IEventListener mListener) {
    	if (event.m_messageName.equals("DCSEVENTPOST.callback")) 
    	{
    		int dcsStatus = getIntFromBDSMessage(event, "cb.asr.status.int");
    		String dcsMessageid = getStringFromBDSMessage(event, "cb.postevent.messageid.string");
    		String sn = getStringFromBDSMessage(event, "cb.asr.sn.string");
    		
    		LogUtil.i(TAG, "dcsStatus= " + dcsStatus + ", dcsMessageid=" + dcsMessageid+", sn="+sn + ", this="+this);
    		
    		switch(dcsStatus) 
    		{
    		case EDcsEventPostPartial:
            {
            	HashMap<String,Object> result = new HashMap<String,Object>();
            	
                result.put("errorCode", "0");
                result.put("dcsMessageid", dcsMessageid);
                
                // A partial result is forwarded only with a payload, so a partial callback without
                // data produces no event.
                byte[] third_data = event.m_messageData;
                if(third_data != null){
                	mListener.onEvent("dcs.partial", new JSONObject(result).toString(), third_data, 0, third_data.length);
                    LogUtil.i(TAG, "DcsCallBack, third_data=" + (new String(third_data))); 
                }
                break;
            }
            case EDcsEventPostEnd:
            {
            	HashMap<String,Object> result = new HashMap<String,Object>();
            	
                result.put("errorCode", "0");
                result.put("isEnd", true);
                result.put("msg", "receive end");
                result.put("dcsMessageid", dcsMessageid);
                                
            	// Normal completion emits dcs.finish with isEnd true and no binary data.
            	String chunkEndParams = new JSONObject(result).toString();
                mListener.onEvent("dcs.finish", chunkEndParams, null, 0, 0);
                break;
            }
            case EDcsEventPostError:
            case EDcsEventPostCancel:
            {
                // Error and cancel share this branch; missing fields read as -10000 or "". The
                // listener receives dcs.error and then dcs.finish with identical JSON, so
                // dcs.finish marks the end of a request whether it succeeded or failed.
                int errorDomain = getIntFromBDSMessage(event, "cb.error.domain.int16_t");
                String desc = getStringFromBDSMessage(event, "cb.error.desc.string");
                int errorCode = getIntFromBDSMessage(event, "cb.error.code.int16_t");
                                
                HashMap<String, Object> errorMap = new HashMap<String, Object>();
                
                errorMap.put("errorDomain", errorDomain);
                errorMap.put("errorCode", errorCode);
                errorMap.put("errorDesc", desc);
                errorMap.put("sn", sn);
                errorMap.put("dcsMessageid", dcsMessageid);
                errorMap.put("requestUrl", mUrl);
                
                String errParams = new JSONObject(errorMap).toString();
                mListener.onEvent("dcs.error", errParams, null, 0, 0);
                mListener.onEvent("dcs.finish", errParams, null, 0, 0);
                break;
            }
            case EDcsEventPostTTS:
            {
                // The TTS text is taken from the error-description key. Like partial results, it
                // is forwarded only when binary data is present.
                String tts_result = getStringFromBDSMessage(event, "cb.error.desc.string");
                
                HashMap<String,Object> result = new HashMap<String,Object>();
                result.put("errorCode", "0");
                result.put("dcsMessageid", dcsMessageid);
                result.put("result_type", "tts_result");
                result.put("best_result", "");
                result.put("origin_result", tts_result);
                LogUtil.i(TAG, "tts_result ："+tts_result);
                
                byte[] tts_data = event.m_messageData;
                if(tts_data != null){
                    mListener.onEvent("asr.tts-result",new JSONObject(result).toString(), tts_data, 0, tts_data.length);
                    LogUtil.d(TAG, "EDcsEventPostTTS1");
                }
                break;
            }
            case EDcsEventPostStart:
            {
            	// Reports the serial number and the URL of the last start command, so a listener
            	// can match the stream to its request.
            	HashMap<String, Object> results = new HashMap<String, Object>();
            	results.put("errorCode", "0");
            	results.put("dcsMessageid", dcsMessageid);
            	
            	results.put("sn", sn);
                results.put("requestUrl", mUrl);
            	String startParams = new JSONObject(results).toString();
            	mListener.onEvent("dcs.start", startParams, null, 0, 0);
            	break;
            }
            default:
            	break;
    	}
    }
    
   }

    /**
     * Returns -10000 when the event is null, the key is empty, the message has no parameters, or
     * the value is missing or not an int parameter, so callers can't tell a real -10000 from a
     * missing value.
     */
    static int getIntFromBDSMessage(BDSMessage event, String key) {
        int errorRet = -10000;
        if (event == null || TextUtils.isEmpty(key))
            return errorRet;
        HashMap<String, BDSParamBase> m_messageParams = event.m_messageParams;
        if (m_messageParams == null)
            return errorRet;
        BDSParamBase.BDSIntParam bdsIntParam = null;
        if (m_messageParams.get(key) instanceof BDSParamBase.BDSIntParam) {
            bdsIntParam = (BDSParamBase.BDSIntParam) m_messageParams.get(key);
        }
        if (bdsIntParam == null)
            return errorRet;
        return bdsIntParam.iValue;
    }

    /**
     * Returns "" when the event is null, the key is empty, there are no parameters, or the value
     * is not an object parameter holding a String, so a missing value looks the same as an empty
     * one.
     */
    static String getStringFromBDSMessage(BDSMessage event, String key) {
        String errorRet = "";
        if (event == null || TextUtils.isEmpty(key))
            return errorRet;
        HashMap<String, BDSParamBase> m_messageParams = event.m_messageParams;
        if (m_messageParams == null)
            return errorRet;
        BDSParamBase.BDSObjectParam bdsStrParam = null;
        if (m_messageParams.get(key) instanceof BDSParamBase.BDSObjectParam) {
            bdsStrParam = (BDSParamBase.BDSObjectParam) m_messageParams.get(key);
        }
        if (bdsStrParam == null)
            return errorRet;
        if (bdsStrParam.iValue instanceof String) {
            return (String) bdsStrParam.iValue;
        }
        return errorRet;
    }
}
