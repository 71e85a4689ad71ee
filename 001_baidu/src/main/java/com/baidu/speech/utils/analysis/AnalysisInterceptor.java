/*
 * Collects speech recognition and wake-up statistics for each session into one shared AsrWpItem
 * record, and hands each finished record to native code for local storage. send fills the start
 * fields on asr.start. onEvent matches the begin, partial, end and finish events by their "sn"
 * value through asrItemMap, and pairs wake-up words from a queue. On asr.finish it submits
 * writeLocalItem to a single-thread executor. The public extern methods check that init succeeded
 * and, in most cases, that AnalysisUpload grants upload permission, then return -1 or 1 around the
 * native calls. The lazily created singleton also receives IPC messages and forwards them to
 * TraceManager.
 */
package com.baidu.speech.utils.analysis;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.speech.net.QuicEngine;
import com.baidu.speech.spil.sdk.aec.BaseAecManager;
import com.baidu.speech.utils.AsrError;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Utility;
import com.baidu.speech.utils.ipc.IpcManager;
import com.baidu.speech.utils.ipc.IpcMsgCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalysisInterceptor implements IpcMsgCallback {

    private static final boolean DEBUG = false;

    private static final String TAG = "AnalysisInterceptor";

    /**
     * Passed as the maxSaveFile argument of initLocalAsrWpData in externInitLocalAsrWpData; 30 *
     * 1000 gives 30000.
     */
    private static final int maxSaveFile = 30 * 1000;

    public static final boolean realTime = true;

    private static AnalysisInterceptor instance;

    private Context context;
    /**
     * Synchronized, so concurrent first calls still create a single shared instance.
     */
    public static synchronized AnalysisInterceptor getInstance() {
        if (null == instance) {
            instance = new AnalysisInterceptor();
        }
        return instance;
    }

    private AnalysisInterceptor() {
    }

    /**
     * Set to true once externInitLocalAsrWpData has initialised native storage, and cleared on
     * asr.ready when upload permission is gone, so a later call can initialise it again.
     */
    private boolean isAnalysisInterceptorRuning = false;

    /**
     * A null context returns before hasSuccessInit is set, so every extern method keeps returning
     * -1. externInit passes its version argument in as pid, so the upload version reads as that
     * value, then '.', then the analysis version.
     */
    private void init(Context context,String pid) {
        if (context == null) {
            return;
        }
        // The application context is kept rather than the caller's context, so the long-lived
        // singleton holds no shorter-lived context.
        this.context = context.getApplicationContext();
        AnalysisUpload.getInstance().setContext(this.context);
        AnalysisUpload.getInstance().setUploadVersion(pid + '.' + ConfigUtil.getAnalyVersion());
        IpcManager.getInstance().setCallback(this);
        IpcManager.getInstance().bind(this.context);
        hasSuccessInit = true;
        // Asked last: the answer starts the records only once this init is done.
        AnalysisUpload.getInstance().checkIsUpload();
    }

    public boolean checkAnalysisInterceptorRuning(){
        return isAnalysisInterceptorRuning;
    }

    /**
     * Holds the time of the previous asr.start; send temporarily turns it into the gap between two
     * starts.
     */
    private long currentAsrStart;
    /**
     * Set back to true on asr.begin and on asr.finish, so only the first partial of a session sets
     * the start-to-partial interval.
     */
    private boolean firstParital = true;
    private boolean firstTTs = true;
    /**
     * Set on asr.begin and reset to 0 after the first partial has been timed.
     */
    private long beginTime = 0;
    private long firstTtsTime = 0;
    private long endTime = 0;

    /**
     * Advanced by writeLocalItem once per stored record; it wraps to 0 after passing 0xffff.
     */
    private int asrIndex = 0;
    private int longConnectionIndex = 0;

    private long longSpeechStartTime = 0L;

    private int dcsPostEventIndex = 0;
    private boolean isUserCancel = false;
    private boolean isWorking = false;
    private int errorCode = 0;
    private int asrMode = 0;

    private boolean isLongSpeech = false;

    private String chunkUrl;
    private String wsUrl;
    private String wsUrlLong;

    /**
     * Counts finish errors flagged reconnect in a row; a finish error without that flag sets it
     * back to 0.
     */
    public int reconnectNum = 0;

    /**
     * The single record shared by send, onEvent and writeLocalItem. It is created lazily in send,
     * and onEvent ignores events until it exists.
     */
    private AsrWpItem asrWpItem;
    private String wakeupSn = "";
    /**
     * Maps an "sn" value to its AsrItem; asr.begin adds an entry and asr.finish removes it.
     */
    private HashMap asrItemMap = new HashMap();
    /**
     * FIFO of wake-up items from wp.data, taken one by one on asr.finish.
     */
    private Queue wpItemList = new ArrayDeque();

    public void send(String name, String params,
                     byte[] data, int offset, int length) {

        try{
            if(null == asrWpItem){
                asrWpItem = new AsrWpItem();
            }
            // While a session is working every call but asr.cancel is ignored; isWorking is cleared
            // by asr.cancel, or by asr.exit in onEvent.
            if(isWorking && !"asr.cancel".equals(name)){
                return;
            }
            if("asr.start".equals(name)){
                isUserCancel = false;
                isWorking = true;
                asrWpItem.setIndex(asrIndex);
                JSONObject jsonObject = new JSONObject(params);
                int start_type = jsonObject.optInt("trigger-mode",0);
                // Trigger mode 2 keeps the previous wake-up sn, words and queue; any other mode
                // clears them.
                if(start_type != 2){
                    asrWpItem.setWpSn("");
                    asrWpItem.setWpWords("");
                    wpItemList.clear();
                }
                asrWpItem.setStartType(start_type + "");

                // The first start records 0. A later start records the milliseconds since the
                // previous one: for starts at 1000 and 4000 it records 3000. The timestamp itself
                // is refreshed at the end of this branch.
                if(currentAsrStart == 0){
                    asrWpItem.setTimeInterval(currentAsrStart);
                }else{
                    currentAsrStart = System.currentTimeMillis() - currentAsrStart;
                    asrWpItem.setTimeInterval(currentAsrStart);
                }

                asrWpItem.setTimestamp(System.currentTimeMillis());

                asrWpItem.setPid(jsonObject.optInt("pid"));

                asrWpItem.setMutiply(jsonObject.optInt("asr.enable-mutiply-speech"));
                asrWpItem.setKey(jsonObject.optString("key"));

                // A non-empty "url" takes precedence over "decoder-server.url" as the chunk URL
                // used at finish.
                String url = jsonObject.optString("url","");
                if("".equals(url)){
                    chunkUrl = jsonObject.optString("decoder-server.url","");
                }else{
                    chunkUrl = url;
                }

                wsUrl = jsonObject.optString("decoder-server.ws-url","");
                wsUrlLong = jsonObject.optString("decoder-server.long.ws-url","");
                // Long speech means an endpoint timeout of 0 or multi-speech enabled. A missing
                // timeout defaults to 1000, so on its own it does not count as long.
                isLongSpeech = jsonObject.optInt("vad.endpoint-timeout",1000) == 0 ||
                        jsonObject.optInt("asr.enable-mutiply-speech") == 1 ? true : false;

                int decType = jsonObject.optInt("dec-type",0);
                // dec-type indexes the NetType enum. An index outside it throws, and the catch
                // below logs it, leaving the later fields of this start unset.
                asrWpItem.setProtocolType(Utility.NetType.values()[decType].mDescription);
                asrWpItem.setLongSpeech(isLongSpeech);

                asrWpItem.setAppid(jsonObject.optString("appid",""));

                asrMode = jsonObject.optInt("decoder");
                asrWpItem.setAsrMode(asrMode);
                // Decoder values 1 and 3 are recorded as offline; every other value is recorded as
                // online.
                if (asrMode == 1 || asrMode == 3) {
                    asrWpItem.setRealMode("offline");
                }else {
                    asrWpItem.setRealMode("online");
                }

                asrWpItem.setNetType(Utility.getNetType(context) + "");
                currentAsrStart = System.currentTimeMillis();

            }else if("asr.cancel".equals(name)){
                isUserCancel = true;
                isWorking = false;
            }

        }catch (Exception e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }

    }

    /**
     * These three setters store their value only while AnalysisUpload grants debug permission and
     * a record exists.
     */
    public void setKeepAliveTimeInterval(long timeInterval){
        if(null != asrWpItem && AnalysisUpload.getInstance().getDebugPermission()){
            asrWpItem.setKeepaliveTimeinterval(timeInterval);
        }
    }

    public void setTurbonetStats(String stats){
        if(null != asrWpItem && AnalysisUpload.getInstance().getDebugPermission()){
            asrWpItem.setTurbonetStats(stats);
        }
    }

    public void setTurbonetError(String error){
        if(null != asrWpItem && AnalysisUpload.getInstance().getDebugPermission()){
            asrWpItem.setProtocolErrorDes(error);
        }
    }

    /**
     * Synchronized on the same instance as writeLocalItem, so the executor's write and clean do
     * not interleave with event updates.
     */
    public synchronized void onEvent(String name, String params,
                                     byte[] data, int offset, int length ) {

        try{
            if(null == asrWpItem){
                return;
            }
            if("asr.ready".equals(name)){
                // Clearing the running flag when permission is withdrawn lets
                // externInitLocalAsrWpData initialise native storage again once permission
                // returns.
                if(!AnalysisUpload.getInstance().getUploadPermission() && isAnalysisInterceptorRuning ){
                    isAnalysisInterceptorRuning = false;
                }

                if(AnalysisUpload.getInstance().getDebugPermission()){
                    asrWpItem.setDebugInfo();
                }
            }else if("asr.begin".equals(name)){
                beginTime = System.currentTimeMillis();
                JSONObject jsonObject = new JSONObject(params);
                AsrItem item = new AsrItem();
                item.setBeginTime(System.currentTimeMillis());
                asrItemMap.put(jsonObject.optString("sn"),item);
                firstParital = true;
            }else if ("asr.partial".equals(name)){
                // Records begin-to-first-partial time: begin at 1000 and partial at 1350 give 350.
                // asr.finish later overwrites it with the AsrItem's own value when one is found.
                if(firstParital && beginTime > 0){
                    long startParitalTimeinterval = System.currentTimeMillis() - beginTime;
                    asrWpItem.setStartParitalTimeinterval(startParitalTimeinterval);
                    beginTime = 0l;
                    firstParital = false;
                }
                //<editor-fold desc="离线模式">
                JSONObject jsonObject = new JSONObject(params);
                // Only partials carrying origin_result are inspected. A raw_text field marks an
                // offline result, reported as "online2offline" when the decoder mode is above 1.
                if(jsonObject.has("origin_result")){
                    JSONObject origin_result = jsonObject.optJSONObject("origin_result");
                    if(origin_result == null){
                        return;
                    }
                    if(origin_result.has("raw_text")){
                        if (asrMode > 1) {
                            asrWpItem.setAsrSwitch("online2offline");
                        }else {
                            asrWpItem.setAsrSwitch("offline");
                        }
                        asrWpItem.setRealMode("offline");
                    }else{
                        asrWpItem.setRealMode("online");
                    }
                    //asr.partial输出时间计算
                    try{
                        // A final result records the time from asr.end to now; if asr.end has not
                        // arrived, endTime is 0 and no interval is set. The stored final time is
                        // used by asr.finish.
                        if (jsonObject.optString("result_type").equals("final_result")) {

                            String sn = origin_result.optString("sn");
                            AsrItem asrItem = (AsrItem)asrItemMap.get(sn);
                            if(null == asrItem){
                                return;
                            }
                            long endTime = asrItem.getEndTime();
                            asrItem.setFinalTime(System.currentTimeMillis());
                            if(endTime > 0){
                                long endFinalTimeinterval = System.currentTimeMillis() - endTime;
                                asrWpItem.setEndFinalTimeinterval(endFinalTimeinterval);
                            }

                            asrWpItem.setAudioFrame(jsonObject.optJSONObject("origin_result").optInt("raf"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        LogUtil.printVoiceLog(TAG, e);
                    }

                    // This lookup uses the top-level "sn", while the final-result block above used
                    // origin_result's "sn".
                    AsrItem asrItem = (AsrItem)asrItemMap.get(jsonObject.optString("sn"));

                    if(null == asrItem){
                        return;
                    }
                    if(asrItem.isFistPartial()){
                        long startParitalTime =System.currentTimeMillis() - asrItem.getBeginTime();
                        asrItem.setStartParitalTime(startParitalTime);
                        asrItem.setFistPartial(false);
                    }

                    //</editor-fold>
                    if(origin_result.has("sub_error") && origin_result.optInt("sub_error") < 10013 && origin_result.optInt("sub_error") > 10001){
                        asrWpItem.setRealMode("offline");
                    }
                }
            }else if("asr.end".equals(name)){
                JSONObject jsonObject = new JSONObject(params);
                AsrItem asrItem = (AsrItem)asrItemMap.get(jsonObject.optString("sn"));
                if(null == asrItem){
                    return;
                }
                asrItem.setEndTime(System.currentTimeMillis());
                // The AEC energy snapshot is copied into a JSONArray, which asr.finish attaches to
                // the record as aec_energy.
                float[] aecEnergyInfo = BaseAecManager.getInstance().getAecEnergyInfo();
                if (aecEnergyInfo != null) {
                    JSONArray jsonArray = new JSONArray();
                    for (float energy : aecEnergyInfo) {
                        jsonArray.put(energy);
                    }
                    asrItem.setAecEnergy(jsonArray);
                }

                if(AnalysisUpload.getInstance().getDebugPermission()){
                    QuicEngine.getInstance().onNetworkQualityStats();
                }
            }else if("wp.data".equals(name)){
                JSONObject jsonObject = new JSONObject(params);
                // A wp.data event repeating the last stored wake_sn is dropped, so a wake-up is
                // queued once.
                if(!"".equals(wakeupSn)){
                    if(wakeupSn.equals(jsonObject.optString("wake_sn", ""))){
                        return;
                    }
                }
                WakeupItem item = new WakeupItem();
                wakeupSn = jsonObject.optString("wake_sn","");
                item.setWakeUpSn(wakeupSn);
                item.setWakeUpWord(jsonObject.optString("word",""));
                wpItemList.add(item);
            }else if("asr.tts-result".equals(name)){
                // Only the first TTS result of a session is timed, measured from beginTime. Both
                // TTS error codes are taken from the same "err" field.
                if(firstTTs){
                    long startTtspartialTimeinterval = System.currentTimeMillis() - beginTime;
                    asrWpItem.setStartTtspartialTimeinterval(startTtspartialTimeinterval);
                }
                firstTTs = false;
                JSONObject jsonObject = new JSONObject(params);
                asrWpItem.setTtsSubErrorCode(jsonObject.optInt("err", 0));
                asrWpItem.setTtsErrorCode(jsonObject.optInt("err", 0));
                asrWpItem.setTtsErrorDes(jsonObject.optString("err_msg", ""));
            }else if("asr.finish".equals(name)){
                JSONObject jsonObject = new JSONObject(params);
                int snIndex = jsonObject.optInt("snIndex", 1);
                String sn = jsonObject.optString("sn");

                // Only an sn without "_" takes the oldest queued wake-up, so each wake-up is
                // paired with one such session.
                if(!wpItemList.isEmpty() && !sn.contains("_")){
                    WakeupItem wakeupItem = (WakeupItem)wpItemList.poll();
                    asrWpItem.setWpSn(wakeupItem.getWakeUpSn());
                    asrWpItem.setWpWords(wakeupItem.getWakeUpWord());
                }

                AsrItem asrItem = (AsrItem)asrItemMap.get(sn);
                // Copies the per-sn timings and AEC energy into the record, then removes the entry
                // so the map holds only open sessions.
                if(null != asrItem){
                    long finalTime = asrItem.getFinalTime();
                    if(finalTime > 0){
                        long finalFinshTime = System.currentTimeMillis() - finalTime;
                        asrWpItem.setFinalFinshTimeinterval(finalFinshTime);
                    }
                    asrWpItem.setSnIndex(snIndex);
                    asrWpItem.setStartParitalTimeinterval(asrItem.getStartParitalTime());
                    JSONArray aecEnergy = asrItem.getAecEnergy();
                    if (aecEnergy != null) {
                        asrWpItem.addToExtension("aec_energy", aecEnergy);
                    }
                    asrItemMap.remove(sn);
                }
                asrWpItem.addToExtension("selected_mic_info", BaseAecManager.getInstance().getCurrentMicInfo());
                asrWpItem.setSn(sn);
                asrWpItem.setIndex(asrIndex);
                firstParital = true;
                firstTTs = true;
                // The "error" field becomes the sub-error code, while "sub_error" becomes the
                // error code. A value from 10001 to 10013 inclusive marks the session offline.
                if(jsonObject.has("error")) {
                    asrWpItem.setSubErrorCode(jsonObject.optInt("error",0));
                    errorCode = jsonObject.optInt("sub_error",0);
                    if(errorCode <= 10013 && errorCode >= 10001){
                        asrWpItem.setRealMode("offline");
                    }
                    asrWpItem.setErrorCode(errorCode);
                    boolean reconnect = jsonObject.optBoolean("reconnect",false);
                    if(reconnect){
                        reconnectNum ++;
                    }else{
                        reconnectNum = 0;
                    }
                    asrWpItem.setErrorDes(jsonObject.optString("desc", ""));
                    asrWpItem.setTtsErrorCode(jsonObject.optInt("tts_error_code", 0));
                    asrWpItem.setTtsSubErrorCode(jsonObject.optInt("tts_error_des", 0));
                    asrWpItem.setProtocolLinkSwitchType(jsonObject.optString("net_type_ctrl"));
                }

                // Without upload permission the record is not handed to the writer.
                if(!AnalysisUpload.getInstance().getUploadPermission()){
                    return;
                }

                try{
                    // Protocol type 1 uses the chunk URL and type 2 uses one of the WebSocket
                    // URLs; other types leave the URL as it was.
                    int protocolType = ConfigUtil.getNetType();
                    asrWpItem.setProtocolType(Utility.NetType.values()[protocolType].mDescription);
                    if(protocolType == 1){
                        asrWpItem.setUrl(chunkUrl);
                    }else if(protocolType == 2){
                        if(isLongSpeech){
                            asrWpItem.setUrl(wsUrlLong);
                        }else{
                            asrWpItem.setUrl(wsUrl);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    LogUtil.printVoiceLog(TAG, e);
                }
                // A user cancel with no sub-error is reported as error 100013 with its standard
                // description.
                if(isUserCancel && errorCode == 0){
                    asrWpItem.setErrorCode(100013);
                    asrWpItem.setErrorDes(AsrError.getDescFromCode(100013));
                }

                // Writing runs on the executor, so the event thread does not wait for the native
                // call.
                writeExecutor.execute(writeRunable);
            }else if ("asr.exit".equals(name)){
                isWorking = false;
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }

    }

    /**
     * Runs writeLocalItem on the executor thread.
     */
    private Runnable writeRunable = new Runnable() {
        @Override
        public void run() {
            writeLocalItem();
        }
    } ;

    /**
     * A single worker thread stores the records in the order asr.finish submits them.
     */
    private ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    /**
     * The index goes 0xfffe, 0xffff, 0x10000, then 0 on the next write. The log head is set before
     * each write. The length passed is the UTF-8 byte count, not the character count, so a text of
     * three Chinese characters passes 9. The record is cleaned afterwards so the next session
     * starts empty.
     */
    private synchronized void writeLocalItem(){
        if(asrIndex > 0xffff){
            asrIndex = 0;
        }else{
            asrIndex ++;
        }

        asrWpItem.setIndex(asrIndex);
        String itemString = asrWpItem.toString();
        LogUtil.i(TAG,"asrWpItem.toString()" + itemString);
        setLogHead(1);
        try{
            writeLocalFile(itemString,itemString.getBytes("UTF-8").length,1);
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }

        if(AnalysisUpload.getInstance().getDebugPermission()){
            asrWpItem.cleanKeepaliveTimeinterval();
        }
        asrWpItem.clean();

    }

    private boolean hasSuccessInit = false;

    /**
     * Returns -1 before init, without upload permission, or when native storage is already
     * running. Otherwise it initialises storage in the app cache directory with energy recording
     * off and returns 1.
     */
    public int externInitLocalAsrWpData(){
        if(!hasSuccessInit){
            return -1;
        }

        if(!AnalysisUpload.getInstance().getUploadPermission() || isAnalysisInterceptorRuning){
            return -1;
        }
        initLocalAsrWpData(context.getCacheDir().getPath(), AnalysisInterceptor.maxSaveFile, true, true, true, false, true, true);
        isAnalysisInterceptorRuning = true;
        return 1;

    }

    public void externInit(Context context,String version){
        init(context,version);
    }

    /**
     * Whitespace is stripped before writing, but len is passed on exactly as the caller gave it.
     */
    public int externWriteLocalFile(String itemString,int len, int netType){
        if(!hasSuccessInit){
            return -1;
        }

        if(!AnalysisUpload.getInstance().getUploadPermission()){
            return -1;
        }
        itemString = removeSpace(itemString);
        writeLocalFile(itemString,len,netType);
        return 1;

    }

    /**
     * Needs only a successful init; unlike the string overload below, it does not check upload
     * permission.
     */
    public int externSetLogHead(int netType){
        if(!hasSuccessInit){
            return -1;
        }

        setLogHead(netType);
        return 1;
    }

    public int externSetLogHead(String itemString,int len, int netType){
        if(!hasSuccessInit){
            return -1;
        }

        if(!AnalysisUpload.getInstance().getUploadPermission()){
            return -1;
        }
        itemString = removeSpace(itemString);
        setLogHead2(itemString,len,netType);
        return 1;
    }

    /**
     * Needs only a successful init. It leaves the running flag as it is, so
     * externInitLocalAsrWpData still returns -1 until asr.ready clears that flag.
     */
    public int externStopData(){
        if(!hasSuccessInit){
            return -1;
        }
        stopData();
        return 1;
    }

    /**
     * 去掉空格
     * @param str 需要去除空格的字符串
     */
    private String removeSpace(String str)
    {
        // The pattern removes every whitespace character; the empty matches of \s* replace
        // nothing.
        return str.replaceAll("\\s*|\t|\r|\n", "");
    }

    /**
     * Implemented in native code; the boolean flags choose which data kinds are recorded and
     * whether they are saved to files.
     */
    private native void initLocalAsrWpData(String rec_data_path, int maxSaveFile,
                                           boolean enableAsr, boolean enableWp, boolean enableTts, boolean enableEnergy, boolean enableNet, boolean saveFile);

    private native void writeLocalFile(String itemString,int len, int netType);


    private native void setLogHead(int netType);

    private native void setLogHead2(String itemString, int len, int netType);


    private native void stopData();

    @Override
    public void onIpcMsgReceived(int state, String message, byte[] data) {
        LogUtil.d(TAG, "onIpcMsgReceived type:"+state+" paramsJson: "+message);
        if (TextUtils.isEmpty(message)) {
            return;
        }
        TraceManager.getInstance().writeTtsTraceJson(message);
    }
}
