/*
 * Turns the raw stream of recognition events for each session id (sn) into an ordered sequence for
 * an ASRListener, so that begin, end and finish reach the listener at most once while the sn's
 * record is kept. handleCallback is the single entry point. Each event first creates or looks up
 * per-sn state in mAsrRecordMap through addAsrRecord. It then forwards the event, synthesizes
 * missing earlier events through trySendBegin, trySendEnd and trySendFinish, or stores details for
 * a later event. asr.start and asr.exit clear the map, finish and error prune old entries through
 * clearItem, and handleReject attaches rejection details that the next end event reads. The class
 * is a lazily created singleton whose shared state is that concurrent map.
 */
package com.baidu.speech.asr;

import android.text.TextUtils;

import com.baidu.speech.upload.AsrUploadManager;
import com.baidu.speech.upload.AudioUploadManager;
import com.baidu.speech.utils.AsrError;
import com.baidu.speech.utils.JsonUtil;
import com.baidu.speech.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsrCallbackManager {
    public static final String TAG = AsrCallbackManager.class.getSimpleName();
    // 回调事件名字
    public static final String TYPE_REQUIRED_ASR_START = "asr.start";
    public static final String TYPE_REQUIRED_ASR_READY = "asr.ready";
    public static final String TYPE_REQUIRED_ASR_BEGIN = "asr.begin";
    public static final String TYPE_OPTIONAL_ASR_PARTIAL = "asr.partial";
    public static final String TYPE_REQUIRED_ASR_END = "asr.end";
    public static final String TYPE_REQUIRED_ASR_FINISH = "asr.finish";
    public static final String TYPE_REQUIRED_ASR_EXIT = "asr.exit";
    public static final String TYPE_OPTIONAL_ASR_CANCEL = "asr.cancel";
    public static final String TYPE_OPTIONAL_ASR_ERROR = "asr.error";
    public static final String TYPE_OPTIONAL_ASR_REJECT = "asr.reject";

    /**
     * Overload for events with no binary payload; delegates with null data and vip false through
     * the nine-argument form.
     */
    public void handleCallback(ASRListener listener, String sn, int snIndex, int decodeType, String name, String params) {
        handleCallback(listener, sn, snIndex, decodeType, name, params, null, 0, 0);
    }

    /**
     * Serializes params with toString first, so a null JSONObject throws NullPointerException here
     * before any event handling.
     */
    public void handleCallback(ASRListener listener, String sn, int snIndex, int decodeType, String name, JSONObject params) {
        handleCallback(listener, sn, snIndex, decodeType, name, params.toString(), null, 0, 0);
    }

    /**
     * Adds vip=false and delegates to the full dispatcher.
     */
    public void handleCallback(ASRListener listener, String sn, int snIndex, int decodeType, String name, String params, byte[] data, int offset, int length) {
        handleCallback(listener, sn, snIndex, decodeType, name, params, data, offset, length, false);
    }

    /**
     * Dispatches one engine event by callbackName. asrData is read before the switch for the cases
     * that only read state (reject, cancel). The recording cases call addAsrRecord and then look
     * the record up again, because it may have just been created. data, offset and length are
     * passed through unchanged to the listener for forwarded events.
     */
    public void handleCallback(ASRListener listener, String sn,
                               int snIndex, int decodeType,
                               String callbackName, String params,
                               byte[] data, int offset, int length, boolean vip) {

        LogUtil.d(TAG, "name: " + callbackName
                + ", sn: " + sn
                + ", snIndex: " + snIndex
                + ", params: " + params
                + ", data len: " + (data == null ? 0 : data.length)
                + ", offset: " + offset
                + ", length: " + length
                + ", vip: " + vip);

        AsrData asrData = mAsrRecordMap.get(sn);

        switch (callbackName) {
            // asr.start wipes every earlier session and creates a fresh record, but is not itself
            // passed on to the listener.
            case TYPE_REQUIRED_ASR_START:
                mAsrRecordMap.clear();
                addAsrRecord(callbackName, sn, snIndex, decodeType, "", -1);
                break;
            case TYPE_REQUIRED_ASR_READY:
                // The upload manager is notified before ready is forwarded.
                AsrUploadManager.getInstance().onAsrReady(sn);
                listener.onEvent(callbackName, params, data, offset, length, vip);
                break;
            case TYPE_REQUIRED_ASR_BEGIN:
                // The mIsSentBegin guard stops a second begin for the same sn, or one already
                // synthesized by trySendBegin, from reaching the listener.
                addAsrRecord(callbackName, sn, snIndex, decodeType, "", -1);
                asrData = mAsrRecordMap.get(sn);
                if (asrData != null && !asrData.mIsSentBegin) {
                    listener.onEvent(callbackName, params, data, offset, length, vip);
                    asrData.mIsSentBegin = true;
                }
                break;
            case TYPE_OPTIONAL_ASR_PARTIAL:
                // This record overload carries no data, so updateData returns early and partial
                // events store nothing in the record; only its existence matters.
                addAsrRecord(callbackName, sn, snIndex, decodeType, "", 0);
                asrData = mAsrRecordMap.get(sn);

                // A partial that arrives before any begin gets a synthesized begin first, so the
                // listener never sees text before begin.
                trySendBegin(listener, asrData);

                listener.onEvent(callbackName, params, data, offset, length, vip);
                break;
            case TYPE_REQUIRED_ASR_END:
                addAsrRecord(callbackName, sn, snIndex, decodeType, params, -1);
                asrData = mAsrRecordMap.get(sn);

                trySendBegin(listener, asrData);

                // isEmpty stays true when params is not valid JSON, so an unparsable end yields
                // only the plain end event.
                boolean isEmpty = true;
                JSONObject jsonFinalParams = new JSONObject();
                JSONObject jsonEndParams = new JSONObject();

                try {
                    jsonFinalParams = new JSONObject(params);
                    JSONArray tmpArray = jsonFinalParams.optJSONArray("results_recognition");
                    String source = jsonFinalParams.optString("source");

                    // A final result counts only when results_recognition is a non-empty array.
                    // For example, ["hello"] gives isEmpty false, while [] or a missing key gives
                    // true.
                    isEmpty = tmpArray == null || tmpArray.length() == 0;

                    // Only end events whose source is "0xf1" are saved as m241Params; the finish
                    // step later reads error and origin_result from this saved copy.
                    if ("0xf1".equals(source) && asrData != null) {
                        asrData.m241Params = params;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.printVoiceLog(TAG, e);
                }

                // error码需要和finish里面的error码保持一致
                JsonUtil.safePut(jsonEndParams, "error", jsonFinalParams.opt("error"));

                // Rejection info stored on the record is written first. If origin_result is
                // present, its asr_reject and reject_type overwrite those two fields, and
                // asr_reject becomes -1 when origin_result lacks it.
                if (!isEmpty && asrData != null) {
                    // 最终结果以partial事件回调，result_type为final_result
                    JsonUtil.safePut(jsonFinalParams, "asr_reject", asrData.mIsRefuse);
                    JsonUtil.safePut(jsonFinalParams, "reject_type", asrData.mRejectType);
                    JsonUtil.safePut(jsonFinalParams, "state", asrData.mRefuseState);
                    JsonUtil.safePut(jsonFinalParams, "asr_result", asrData.mRefuseResult);

                    JSONObject originJson = jsonFinalParams.optJSONObject("origin_result");
                    if (originJson != null) {
                        JsonUtil.safePut(jsonFinalParams, "asr_reject", originJson.optInt("asr_reject", -1));
                        JsonUtil.safePut(jsonFinalParams, "reject_type", originJson.optString("reject_type"));
                    }

                    JsonUtil.safePut(jsonFinalParams, "result_type", "final_result");
                    // This partial is sent before the end event below, so the listener gets the
                    // final text ahead of end.
                    listener.onEvent(TYPE_OPTIONAL_ASR_PARTIAL, jsonFinalParams.toString(), null, 0, 0);
                    asrData.mFinalResultParams = jsonFinalParams.toString();
                }

                // mIsSentEnd limits end to one delivery; mEndParams keeps the sent body for the
                // finish-time log.
                if (asrData != null && !asrData.mIsSentEnd) {
                    String endRetParams = JsonUtil.mergeJsonStr(asrData.getBaseParams(), jsonEndParams);
                    listener.onEvent(callbackName, endRetParams, data, offset, length, vip);
                    asrData.mIsSentEnd = true;

                    asrData.mEndParams = endRetParams;
                }

                // The upload manager hears of end only when snIndex is 1; any other index skips
                // the call.
                if (snIndex == 1) {
                    AsrUploadManager.getInstance().onAsrEnd(sn);
                }
                break;

            case TYPE_REQUIRED_ASR_FINISH:
                // Begin and end are synthesized here if they were never sent, so finish does not
                // reach the listener before them for this sn.
                addAsrRecord(callbackName, sn, snIndex, decodeType, "", -1);
                asrData = mAsrRecordMap.get(sn);

                trySendBegin(listener, asrData);
                trySendEnd(listener, asrData);

                // Without a record there is nothing to merge, so finish is logged and dropped for
                // this event.
                if(asrData == null){
                    LogUtil.es(TAG, "TYPE_REQUIRED_ASR_FINISH asrData is null!");
                    break;
                }
                // Buffered dcs results, added through addAsrRecord calls that pass data of type
                // DCS_DATA_TYPE, are replayed as partial events in arrival order just before
                // finish. Each one carries its whole copied array as the payload.
                int dcsDataSize = asrData.mDcsData.size();
                if (dcsDataSize > 0) {
                    for (int i = 0; i < dcsDataSize; i++) {
                        ASRMutiplyProcManager.ByteResult byteResult = asrData.mDcsData.get(i);
                        if (byteResult.mData != null) {
                            listener.onEvent(TYPE_OPTIONAL_ASR_PARTIAL, byteResult.mParam, byteResult.mData, 0, byteResult.mData.length);
                        } else {
                            listener.onEvent(TYPE_OPTIONAL_ASR_PARTIAL, byteResult.mParam, byteResult.mData, 0, 0);
                        }
                    }
                }

                // If params cannot be parsed, jsonFinishParams stays an empty object and the merge
                // below relies only on the stored result.
                JSONObject jsonFinishParams = new JSONObject();
                try {
                    jsonFinishParams = new JSONObject(params);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.printVoiceLog(TAG, e);
                }

                String server241Params = asrData.m241Params;
                String endParams = asrData.mEndParams;

                // error stays at -1 when no "0xf1" end was saved, which routes finish to the else
                // branch. optInt returns 0 for a missing key, so a saved end with no error field
                // takes the first branch.
                JSONObject objFinish = JsonUtil.parseFromStr(server241Params);
                int error = -1;
                if (objFinish != null) {
                    error = objFinish.optInt("error");
                    JSONObject originJson = objFinish.optJSONObject("origin_result");
                    if (originJson != null) {
                        JsonUtil.safePut(jsonFinishParams, "is_false_wakeup", originJson.optInt("is_false_wakeup", -1));
                    }
                }

                LogUtil.d(TAG, "error: " + error + ", 241Params: " + server241Params + ", endParams: " + endParams);
                String finishParams = "";
                boolean isVip = false;
                // Error 0 or -3017 builds a body from generateEndResult and sends it with vip
                // false. Any other value, including the -1 default, sends the saved "0xf1" end
                // body with vip true; for example, a saved end with error 3 gives vip true.
                if (error == 0 || error == -3017) {
                    finishParams = JsonUtil.mergeJsonStr(generateEndResult(sn, error), jsonFinishParams);
                    isVip = false;
                } else {
                    finishParams = JsonUtil.mergeJsonStr(server241Params, jsonFinishParams);
                    isVip = true;
                }
                if (!asrData.mIsSentFinish) {
                    listener.onEvent(TYPE_REQUIRED_ASR_FINISH, finishParams, null, 0, 0, isVip);
                    asrData.mIsSentFinish = true;
                }

                // Finished records stay in the map until more than 20 are stored; clearItem then
                // prunes older ones.
                clearItem(sn, snIndex);
                break;
            case TYPE_OPTIONAL_ASR_ERROR:
                // Error mirrors finish: begin and end are synthesized first if missing, then error
                // and a finish built from the same params are delivered.
                addAsrRecord(callbackName, sn, snIndex, decodeType, "", -1);
                asrData = mAsrRecordMap.get(sn);

                trySendBegin(listener, asrData);
                trySendEnd(listener, asrData);

                // 先error，再finish
                listener.onEvent(callbackName, params, data, offset, length, vip);
                // With no record, finish is still sent using the error's params. With a record,
                // finish is sent only if it was not delivered before, and the record is then
                // marked.
                if(asrData == null || !asrData.mIsSentFinish){
                    listener.onEvent(TYPE_REQUIRED_ASR_FINISH, params, null, 0, 0);
                    if (asrData != null) {
                        asrData.mIsSentFinish = true;
                    }
                }

                clearItem(sn, snIndex);
                break;
            case TYPE_OPTIONAL_ASR_REJECT:
                // A reject for an unknown sn is dropped. Unparsable params leave the earlier
                // reject info unchanged, because updateRefuseInfo runs only after a successful
                // parse; the stored values are read by the next asr.end of this sn.
                if (asrData != null) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(params);
                        // A missing asr_reject becomes 0 here, unlike the -1 default of
                        // AsrData.mIsRefuse and of origin_result in the end step.
                        int asrRefuse = object.optInt("asr_reject", 0);
                        String asrRejectType = object.optString("reject_type");
                        String asrState = object.optString("state");
                        String asrResult = object.optString("asr_result");

                        asrData.updateRefuseInfo(asrRefuse, asrRejectType, asrState, asrResult);

                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.printVoiceLog(TAG, e);
                    }
                }
                break;

            case TYPE_OPTIONAL_ASR_CANCEL:
                // An empty cancel payload is replaced with the record's sn and snIndex; cancel
                // does not mark begin, end or finish as sent.
                if (TextUtils.isEmpty(params) && asrData != null) {
                    params = asrData.getBaseParams().toString();
                }
                listener.onEvent(callbackName, params, data, offset, length, vip);
                break;

            case TYPE_REQUIRED_ASR_EXIT:
                // Every session still open at exit gets its missing begin, end and finish
                // synthesized, with finish carrying the error body from getFinshParams, before
                // exit itself is forwarded.
                for (String snItem : mAsrRecordMap.keySet()) {
                    AsrData dataItem = mAsrRecordMap.get(snItem);
                    if (dataItem != null && !dataItem.mIsSentFinish) {
                        trySendBegin(listener, dataItem);
                        trySendEnd(listener, dataItem);
                        trySendFinish(listener, dataItem);
                    }
                }
                listener.onEvent(callbackName, params, data, offset, length, vip);
                AsrUploadManager.getInstance().onAsrExit(sn);
                AudioUploadManager.getInstance().onAsrExitTriggered(sn);
                // Clearing after exit means the next session starts from an empty map even without
                // asr.start.
                mAsrRecordMap.clear();
                break;

            default:
                // Unknown event names pass through unchanged without touching any record.
                listener.onEvent(callbackName, params, data, offset, length, vip);
                break;
        }
    }



    /**
     * Emits the required sequence with the same params for every event and without record
     * bookkeeping, so the once-only guards of handleCallback do not apply here; exit is added only
     * when isNeedExit is true.
     */
    public void sendAllCallback(ASRListener listener, String params, boolean isNeedExit) {
        listener.onEvent(TYPE_REQUIRED_ASR_READY, params, null, 0, 0);
        listener.onEvent(TYPE_REQUIRED_ASR_BEGIN, params, null, 0, 0);
        listener.onEvent(TYPE_REQUIRED_ASR_END, params, null, 0, 0);
        listener.onEvent(TYPE_REQUIRED_ASR_FINISH, params, null, 0, 0);
        if (isNeedExit) {
            listener.onEvent(TYPE_REQUIRED_ASR_EXIT, params, null, 0, 0);
        }
    }

    /**
     * The holder class defers creating the singleton until getInstance first touches it, and JVM
     * class initialization runs that creation once.
     */
    private static class AsrCallbackManagerHolder {
        private static final AsrCallbackManager INSTANCE = new AsrCallbackManager();
    }

    private AsrCallbackManager() {
    }

    public static AsrCallbackManager getInstance() {
        return AsrCallbackManagerHolder.INSTANCE;

    }

    /**
     * Maps each sn to its session state. ConcurrentHashMap iterators are weakly consistent, so the
     * loops in clearItem and in the exit case can read or remove entries while iterating without
     * ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, AsrData> mAsrRecordMap = new ConcurrentHashMap<String, AsrData>();

    private List<String> mPartialCallbackList = new ArrayList<String>() {{
        add(TYPE_REQUIRED_ASR_BEGIN);
        add(TYPE_OPTIONAL_ASR_PARTIAL);
    }};

    private List<String> mEndCallbackList = new ArrayList<String>() {{
        add(TYPE_REQUIRED_ASR_BEGIN);
        add(TYPE_OPTIONAL_ASR_PARTIAL);
        add(TYPE_REQUIRED_ASR_END);
    }};

    private List<String> mFinishCallbackList = new ArrayList<String>() {{
        add(TYPE_REQUIRED_ASR_BEGIN);
        add(TYPE_REQUIRED_ASR_END);
        add(TYPE_REQUIRED_ASR_FINISH);
    }};

    private List<String> mErrorCallbackList = new ArrayList<String>() {{
        add(TYPE_REQUIRED_ASR_BEGIN);
        add(TYPE_REQUIRED_ASR_END);
        add(TYPE_OPTIONAL_ASR_ERROR);
        add(TYPE_REQUIRED_ASR_FINISH);
    }};

    private List<String> mStartErrorCallbackList = new ArrayList<String>() {{
        add(TYPE_REQUIRED_ASR_READY);
        add(TYPE_REQUIRED_ASR_BEGIN);
        add(TYPE_REQUIRED_ASR_END);
        add(TYPE_OPTIONAL_ASR_ERROR);
        add(TYPE_REQUIRED_ASR_FINISH);
        add(TYPE_REQUIRED_ASR_EXIT);
    }};

    private List<String> mCancelCallbackList = new ArrayList<String>() {{
        add(TYPE_REQUIRED_ASR_BEGIN);
        add(TYPE_REQUIRED_ASR_END);
        add(TYPE_OPTIONAL_ASR_CANCEL);
        add(TYPE_REQUIRED_ASR_FINISH);
    }};

    /**
     * Per-sn record of which required events reached the listener, the latest rejection details,
     * saved end payloads and buffered binary results. Its fields are public and are changed
     * directly by the enclosing class.
     */
    private static class AsrData {
        /**
         * Stays -1 for records made by putSnToMapForce, which clearItem then always treats as old
         * enough to prune.
         */
        public int mSnIndex = -1;
        public String mSn;
        public int mIsValid = -1;
        /**
         * Selects the error body in getFinshParams: 1 or 5 give error 10 with sub_error 10012, and
         * any other value gives 3 with 3101.
         */
        public int mDecodeType = 0;

        // 是否回调了对应事件
        public String mSentLatestCallbackName;
        public boolean mIsSentBegin;
        public boolean mIsSentEnd;
        public boolean mIsSentFinish;
        /**
         * Raw params of the last end event whose source was "0xf1"; the finish step reads its
         * error and origin_result.
         */
        public String m241Params;

        // 拒识结果
        public int mIsRefuse = -1;
        public String mRejectType;
        public String mRefuseState;
        public String mRefuseResult;

        public String mEndParams;
        public String mFinalResultParams;

        /**
         * Filled only by updateData; dcs entries are replayed at finish, while tts entries are
         * only stored here.
         */
        public ArrayList<ASRMutiplyProcManager.ByteResult> mDcsData = new ArrayList<>();
        public ArrayList<ASRMutiplyProcManager.ByteResult> mTtsData = new ArrayList<>();

        public AsrData(String sn) {
            mSn = sn;
        }

        public AsrData(String sn, int snIndex, int decodeType) {
            mSn = sn;
            mSnIndex = snIndex;
            mDecodeType = decodeType;
        }

        /**
         * Builds a new object on every call, so callers such as addFlag can add fields without
         * changing the record.
         */
        public JSONObject getBaseParams() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("sn", mSn);
                jsonObject.put("snIndex", mSnIndex);
            } catch (Exception e) {
                LogUtil.es(TAG, "getBaseParams exception!");
                LogUtil.printVoiceLog(TAG, e);
            }
            return jsonObject;
        }

        /**
         * Builds the error body used when exit closes a session that never finished, then merges
         * sn and snIndex from getBaseParams into it.
         */
        public JSONObject getFinshParams() {
            JSONObject jsonObject = new JSONObject();
            try{
                if (mDecodeType == 1 || mDecodeType == 5) {
                    jsonObject.put("error", 10);
                    jsonObject.put("sub_error", 10012);
                    jsonObject.put("desc", AsrError.getDescFromCode(10012));
                } else {
                    jsonObject.put("error", 3);
                    jsonObject.put("sub_error", 3101);
                    jsonObject.put("desc", AsrError.getDescFromCode(3101));
                }
            } catch (Exception e) {
                LogUtil.es(TAG, "getBaseParams exception!");
                LogUtil.printVoiceLog(TAG, e);
            }
            return JsonUtil.mergeJsonObj(jsonObject, getBaseParams());
        }


        /**
         * The whole array is copied from index 0 into a new buffer; offset and length are stored
         * beside it in the ByteResult.
         */
        public void updateData(int type, String param, byte[] data, int offset, int length) {
            // 兼容无效数据
            if (data == null || data.length <= 0) {
                return;
            }

            ASRMutiplyProcManager.ByteResult byteResult = new ASRMutiplyProcManager.ByteResult();
            byteResult.mParam = param;
            byteResult.mOffset = offset;
            byteResult.mLength = length;
            byteResult.mData = new byte[data.length];
            System.arraycopy(data, 0, byteResult.mData, 0, data.length);

            if (type == ASRMutiplyProcManager.ASRMutiplyResult.DCS_DATA_TYPE) { // 0-dcs数据，其他-tts数据
                mDcsData.add(byteResult);
            } else {
                mTtsData.add(byteResult);
            }
        }

        public void updateRefuseInfo(int isRefuse, String rejectType, String refuseState, String refuseResult) {
            mIsRefuse = isRefuse;
            mRejectType = rejectType;
            mRefuseState = refuseState;
            mRefuseResult = refuseResult;
        }
    }

    /**
     * Stores rejection details for an sn that is already in the map; unknown sn values are
     * ignored. The next asr.end of that sn writes the details into its final partial.
     */
    public void handleReject(String sn, int asrRefuse, String asrRejectType, String asrState, String asrResult) {
        AsrData asrData = mAsrRecordMap.get(sn);
        if (asrData == null) {
            return;
        } else {
            asrData.updateRefuseInfo(asrRefuse, asrRejectType, asrState, asrResult);
        }
    }

    /**
     * 删除过往sn
     */
    private void clearItem(String currentSn, int currentSnIndex) {
        // Pruning starts only once more than 20 records exist and the current snIndex is above 20.
        // For example, with currentSnIndex 30, max_del_index is 10, so records with snIndex 10 or
        // lower, other than currentSn, are candidates. A candidate is removed if it has finished,
        // or in any case while the map holds more than 50 records. The loop stops once the map is
        // back to 20.
        if (mAsrRecordMap == null || mAsrRecordMap.size() <= 20 || TextUtils.isEmpty(currentSn) || currentSnIndex <= 20) {
            return;
        }

        int max_del_index = currentSnIndex - 20; // 清除的最大index值
        AsrData asrData = null;
        for (String key : mAsrRecordMap.keySet()) {
            asrData = mAsrRecordMap.get(key);

            // 无效数据过滤：空value，key和最新纪录一致
            if (asrData == null || currentSn.equals(key)) {
                continue;
            }

            if (asrData.mSnIndex <= max_del_index) {
                if (mAsrRecordMap.size() > 50 || asrData.mIsSentFinish) {
                    LogUtil.i(TAG, "clearItem sn: " + key);
                    mAsrRecordMap.remove(key);
                }

                if (mAsrRecordMap.size() <= 20) {
                    break;
                }
            }
        }
    }

    /**
     * Sends a synthesized begin with sn, snIndex and flag "append" at most once per record. It
     * returns 1 when it sent, or 0 when the listener or record is missing or begin was already
     * sent.
     */
    private int trySendBegin(ASRListener listener, AsrData asrData) {
        if (listener != null && asrData != null && !asrData.mIsSentBegin) {
            JSONObject baseParams = asrData.getBaseParams();
            addFlag(baseParams);
            listener.onEvent(TYPE_REQUIRED_ASR_BEGIN, baseParams.toString(), null, 0, 0);
            asrData.mIsSentBegin = true;
            return 1;
        }

        return 0;
    }

    /**
     * Same pattern as trySendBegin for end; the synthesized end has no error field, unlike the end
     * built in the asr.end case.
     */
    private int trySendEnd(ASRListener listener, AsrData asrData) {
        if (listener != null && asrData != null && !asrData.mIsSentEnd) {
            JSONObject baseParams = asrData.getBaseParams();
            addFlag(baseParams);
            listener.onEvent(TYPE_REQUIRED_ASR_END, baseParams.toString(), null, 0, 0);
            asrData.mIsSentEnd = true;
            return 1;
        }

        return 0;
    }

    /**
     * Same pattern for finish, but the body comes from getFinshParams, so the listener receives an
     * error code instead of a result.
     */
    private int trySendFinish(ASRListener listener, AsrData asrData) {
        if (listener != null && asrData != null && !asrData.mIsSentFinish) {
            JSONObject baseParams = asrData.getFinshParams();
            addFlag(baseParams);
            listener.onEvent(TYPE_REQUIRED_ASR_FINISH, baseParams.toString(), null, 0, 0);
            asrData.mIsSentFinish = true;
            return 1;
        }

        return 0;
    }

    /**
     * 回调加上flag字段
     */
    private JSONObject addFlag(JSONObject jsonObject) {
        // Changes the caller's object in place and returns that same object.
        try {
            jsonObject.put("flag", "append");
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }

        return jsonObject;
    }

    private String generateEndResult(String sn, int error) {
        // Both callers, error 0 and -3017, end up with this success description, because this
        // overload always passes it.
        return generateEndResult(sn, error, "Speech Recognize success.");
    }

    /**
     * Builds {error, desc, origin_result:{sn, err_no:0, error:desc}}; a zero error forces the
     * success text whatever errorDesc was given.
     */
    private String generateEndResult(String sn, int error, String errorDesc) {
        if (error == 0) {
            errorDesc = "Speech Recognize success.";
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("error", error);
        map.put("desc", errorDesc);

        HashMap<String, Object> mapResult = new HashMap<String, Object>();
        mapResult.put("sn", sn);
        mapResult.put("err_no", 0);
        mapResult.put("error", errorDesc);
        map.put("origin_result", new JSONObject(mapResult));

        return new JSONObject(map).toString();
    }

    private String generateErrorResult(int errorCode, String sn, int snIndex) throws Exception {
        String desc = AsrError.getDescFromCode(errorCode);
        int error = errorCode / 1000;
        JSONObject errJson = new JSONObject();
        JSONObject originJson = new JSONObject();
        originJson.put("sn", sn);
        originJson.put("snIndex", snIndex);
        originJson.put("error", error);
        originJson.put("desc", desc);
        originJson.put("sub_error", errorCode);
        errJson.put("origin_result", originJson);
        errJson.put("error", error);
        errJson.put("desc", desc);
        errJson.put("sub_error", errorCode);

        return errJson.toString();
    }

    /**
     * 检查sn和序号问题
     * -1：非法，已finish的sn
     * 0: 合法，中间流程
     * 1: 新增sn
     *
     * @param callbackName
     * @param sn
     * @param snIndex
     * @param decodeType
     * @param type
     * @return
     */
    public int addAsrRecord(String callbackName, String sn, int snIndex, int decodeType, String params, int type) {
        // Passes no data, so updateData returns early and only the creation or lookup of the
        // record takes effect.
        return addAsrRecord(sn, snIndex, decodeType, params, type, null, 0, 0);
    }

    /**
     * A finished record blocks further data by returning -1 before updateData. Otherwise a missing
     * record is created with the given snIndex and decodeType, while an existing one keeps its
     * first values.
     */
    public int addAsrRecord(String sn,
                            int snIndex, int decodeType,
                            String params, int type,
                            byte[] data, int offset, int length) {
        LogUtil.d(TAG, "sn=" + sn + ", snIndex=" + snIndex);
        AsrData asrData = mAsrRecordMap.get(sn);

        if (asrData != null && asrData.mIsSentFinish) { // 过滤中间数据
            return -1;
        }

        int ret = -1;

        if (asrData == null) {
            LogUtil.i(TAG, "add query sn");

            asrData = putSnToMap(sn, snIndex, decodeType);
            ret = 1;
        } else {
            ret = 0;
        }

        asrData.updateData(type, params, data, offset, length);

        return ret;
    }

    private void sendCallback(String sn, Integer callbackType) {
    }

    private void sendCallback(String sn, List<Integer> callbackList) {
    }

    public boolean containsKey(String sn) {
        return mAsrRecordMap.containsKey(sn);
    }

    /**
     * Leaves an existing record untouched, so the snIndex and decodeType from the first event for
     * an sn stay fixed, and returns whatever record is stored for the sn.
     */
    public AsrData putSnToMap(String sn, int snIndex, int decodeType) {
        if (!mAsrRecordMap.containsKey(sn)) {
            mAsrRecordMap.put(sn, new AsrData(sn, snIndex, decodeType));
        }

        return mAsrRecordMap.get(sn);
    }

    /**
     * Replaces any existing record with a blank one: the sent flags reset, snIndex becomes -1 and
     * decodeType becomes 0.
     */
    public void putSnToMapForce(String sn) {
        mAsrRecordMap.put(sn, new AsrData(sn));
    }

    public void clearAllSn() {
        mAsrRecordMap.clear();
    }

    private String getSnPrefix(String sn) {
        if (TextUtils.isEmpty(sn) || sn.length() < 10 || !sn.contains("-")) {
            return "";
        }

        String snPrefix = sn;
        if (sn.contains("_")) {
            String[] snArray = sn.split("_");
            snPrefix = snArray[0];
        }

        return snPrefix;
    }
}
