/*
 * Keeps a single shared registry of speech-recognition results, keyed by a request sn and ordered
 * by an integer snIndex. For each sn it holds the recognition JSON, DCS and TTS byte payloads,
 * begin/end callback flags, finish flags and refusal details. addASRMutiplyResult decides whether
 * an incoming piece is recorded or discarded by comparing its snIndex with mCurrentAsrIndex, the
 * highest snIndex that has delivered a final result or an error. Callers then query the need* and
 * bothFinished methods by sn, collect ready entries with getASRMutiplyResultSn(int, int), and call
 * removeASRMutiplyResult, which also records the sn in a 100-slot history.
 */
package com.baidu.speech.asr;

import android.text.TextUtils;

import com.baidu.speech.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ASRMutiplyProcManager {
    static final private String TAG = "ASRMutiplyProcManager";
    static private ASRMutiplyProcManager mInstance = null;

    /**
     * Accumulated data for one sn; the begin and end flags are 0 until set to 1 through the
     * callback setters.
     */
    public static class ASRMutiplyResult {
        public String mAsrData;
        /**
         * Each ByteResult holds its own copy of the incoming bytes, so later changes to the
         * caller's array do not reach it.
         */
        public ArrayList<ByteResult> mDcsData = new ArrayList<ByteResult>();
        public ArrayList<ByteResult> mTtsData = new ArrayList<ByteResult>();
        static public final int DCS_DATA_TYPE = 0;
        static public final int TTS_DATA_TYPE = 1;
        static final public int BEGINTYPE = 0;
        static final public int ENDTYPE = 1;

        public int mAsrBeginCallback;
        public int mAsrEndCallback;

        /**
         * Both finish flags are compared against 0 in bothFinished and needCallbackFinished; a
         * value above 0 counts as finished.
         */
        public int mOnlineFinish;
        public int mOfflineFinish;

        public int mAsrRefuse;
        public String mAsrRejectType;
        public String mAsrBest;

        public String mAsrRefuseState;

        /**
         * The recognition text is parsed as a JSON object and stored as a one-element JSON array
         * string, e.g. {"a":1} becomes [{"a":1}]; on a parse error mAsrData stays null.
         */
        public ASRMutiplyResult(String asrData, int dsc_or_tts, String param,
                         byte[] data, int offset, int length) {
            if (!TextUtils.isEmpty(asrData)) {
                try {
                    // the asr result object is stored wrapped in a json array
                    JSONArray arr = new JSONArray();
                    JSONObject obj = new JSONObject(asrData);
                    if (null != obj) {
                        arr.put(0, obj);
                    }
                    mAsrData = arr.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.printVoiceLog(TAG, e);
                }
            }
            // The whole data array is copied whatever offset and length say; those two values are
            // only stored beside it. A dsc_or_tts value other than 0 or 1 drops the bytes here.
            if ((null != data) && (data.length > 0)) {
                ByteResult result = new ByteResult();
                result.mParam = param;
                result.mOffset = offset;
                result.mLength = length;
                result.mData = new byte[data.length];
                System.arraycopy(data, 0, result.mData, 0, data.length);
                if ((dsc_or_tts == DCS_DATA_TYPE)) {
                    mDcsData.add(result);
                } else if ((dsc_or_tts == TTS_DATA_TYPE)) {
                    mTtsData.add(result);
                }
            }
            mAsrBeginCallback = 0;
            mAsrEndCallback = 0;
        }

        /**
         * Used for later pieces of an already registered sn: a non-empty asrData replaces mAsrData
         * as given, without the array wrapping the constructor applies, and an empty one leaves it
         * untouched.
         */
        public static void appendResult(ASRMutiplyResult result, String asrData, int dsc_or_tts, String param,
                                        byte[] data, int offset, int length) {
            if (!TextUtils.isEmpty(asrData)) {
                if (result != null) {
                    result.mAsrData = asrData;
                }
            }
            if ((result != null) && (data != null) && (data.length > 0)) {
                ByteResult request = new ByteResult();
                request.mParam = param;
                request.mOffset = offset;
                request.mLength = length;
                request.mData = new byte[data.length];
                System.arraycopy(data, 0, request.mData, 0, data.length);
                // Unlike the constructor, any type other than DCS_DATA_TYPE lands in the TTS list.
                if ((dsc_or_tts == DCS_DATA_TYPE)) {
                    result.mDcsData.add(request);
                } else {
                    result.mTtsData.add(request);
                }
            }
        }

        /**
         * Overwrites all four refusal fields in one call; a null result is ignored.
         */
        public static void appendResult(ASRMutiplyResult result, int asr_refuse, String type, String state,
                                        String asrbest) {

            if (result == null) {
                return;
            }

            result.mAsrRefuse = asr_refuse;
            result.mAsrRejectType = type;
            result.mAsrRefuseState = state;
            result.mAsrBest = asrbest;
        }

        /**
         * BEGINTYPE sets the begin flag; any other enType, not only ENDTYPE, sets the end flag.
         */
        public static void appendResult(ASRMutiplyResult result, int vad_call_end, int enType, String sn) {
            if (null == result) {
                LogUtil.d(TAG, "appendResult result == null");
                LogUtil.d(TAG, "sn ,setASRMutiplyResultEndCallBack = 1 fail!");
                return;
            }

            if (enType == BEGINTYPE) {
                result.mAsrBeginCallback = vad_call_end;
                LogUtil.d(TAG, "sn=" + sn + ", setASRMutiplyResultBeginCallBack = 1");
            } else {
                result.mAsrEndCallback = vad_call_end;
                LogUtil.d(TAG, "sn=" + sn + ",setASRMutiplyResultEndCallBack = 1");
            }
        }
    }

    /**
     * offset and length describe a slice of mData but are not applied to it anywhere shown.
     */
    public static class ByteResult {
        public String mParam;
        public byte[] mData;
        public int mOffset;
        public int mLength;
    }

    /**
     * Highest snIndex that has produced a final result or an error; -1 means none yet, so any
     * snIndex of 0 or more passes the first check in addASRMutiplyResult.
     */
    private int mCurrentAsrIndex = -1;
    /**
     * Registration order of sns; its positions are what needReturnASRMutiplyResult returns and
     * what getASRMutiplyResultSn(int, int) scans.
     */
    private ArrayList<ASRSnResult> mSnList = new ArrayList<ASRSnResult>();
    /**
     * Ring of recently removed sns, grown to at most 100 entries and then overwritten in order, so
     * late pieces for a removed sn are rejected.
     */
    private ArrayList<String> mRemoveList = new ArrayList<String>();
    /**
     * Next slot of mRemoveList to write, cycling 0..99.
     */
    private int mRemoveIndex = 0;
    private HashMap<String, ASRMutiplyResult> mASRMutiplyResultMap
            = new HashMap<String, ASRMutiplyResult>();

    /**
     * Lazily creates the one instance; synchronized so two first callers cannot build two.
     */
    public static synchronized ASRMutiplyProcManager getInstance() {
        if (null == mInstance) {
            mInstance = new ASRMutiplyProcManager();
        }
        return mInstance;
    }

    private ASRMutiplyProcManager() {
    }

    /**
     * Linear search of mSnList; empty or null sn and unknown sn both give null.
     */
    public ASRSnResult getASRMutiplyResultSn(String sn) {
        if (TextUtils.isEmpty(sn)) {
            return null;
        }

        for (int i = 0; i < mSnList.size(); i++) {
            if (sn.equals(mSnList.get(i).mSn)) {
                return mSnList.get(i);
            }
        }

        return null;
    }

    /**
     * Hands out up to the first size entries whose snIndex is at most snIndex, marking each as
     * used (mEnableUse 0) so a later call does not return it again or accept more data for it.
     */
    public ArrayList<ASRSnResult> getASRMutiplyResultSn(int size, int snIndex) {
        ArrayList<ASRSnResult> snList = new ArrayList<ASRSnResult>();

        // Returns null, not an empty list, when size is 0 or not smaller than the list: with 3
        // registered sns, size 3 gives null while size 2 scans positions 0 and 1.
        if ((size >= mSnList.size()) || (size == 0)) {
            return null;
        }

        for (int i = 0; i < size; i++) {
            ASRSnResult resultTemp = mSnList.get(i);
            LogUtil.d(TAG, "getASRMutiplyResultSn resultTemp.mEnableUse="
                    + resultTemp.mEnableUse);

            if ((resultTemp.mEnableUse == 0)) {
                continue;
            }

            if (resultTemp.mSnIndex <= snIndex) {
                snList.add(resultTemp);
                resultTemp.mEnableUse = 0;
            }
        }

        return snList;
    }

    /**
     * getASRMutiplyResult and getASRMutiplyResultAuPkgNum perform the same map lookup and give
     * null for an unregistered or removed sn.
     */
    public ASRMutiplyResult getASRMutiplyResult(String sn) {
        return mASRMutiplyResultMap.get(sn);
    }

    public void addASRMutiplyResultRefuse(String sn, int asr_refuse, String type, String state, String asrbest) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        ASRMutiplyResult.appendResult(result, asr_refuse, type, state, asrbest);
    }

    public ASRMutiplyResult getASRMutiplyResultAuPkgNum(String sn) {
        return mASRMutiplyResultMap.get(sn);
    }

    /**
     * Marks the begin callback as delivered; when the sn has no result, appendResult only logs.
     */
    public void setASRMutiplyResultBeginCallBack(String sn) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        LogUtil.d(TAG, "sn=" + sn + ",setASRMutiplyResultBeginCallBack = 1");
        ASRMutiplyResult.appendResult(result, 1, ASRMutiplyResult.BEGINTYPE, sn);
    }

    public void setASRMutiplyResultEndCallBack(String sn) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        LogUtil.d(TAG, "sn=" + sn + "|setASRMutiplyResultEndCallBack = 1");
        ASRMutiplyResult.appendResult(result, 1, ASRMutiplyResult.ENDTYPE, sn);
    }

    /**
     * True only while a registered result's end flag is not 1; an unknown sn gives false.
     */
    public boolean needEndCallBack(String sn) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        if ((result != null) && (1 != result.mAsrEndCallback)) {
            LogUtil.d(TAG, "132 result.mAsrEndCallback=" + result.mAsrEndCallback + ",result.mAsrBeginCallback="
                    + result.mAsrBeginCallback);
            return true;
        } else if (null == result) {
            LogUtil.d(TAG, "result=" + result);
        } else {
            LogUtil.d(TAG, "result.mAsrEndCallback=" + result.mAsrEndCallback + ",result.mAsrBeginCallback="
                    + result.mAsrBeginCallback);
        }

        return false;
    }


    /**
     * Reports only whether the sn has a result; the flags are logged but not checked.
     */
    public boolean localVadBeginAdded(String sn) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        if (null == result) {
            return false;
        }

        LogUtil.d(TAG, "localVadBeginAdded=" + result.mAsrEndCallback + ",result.mAsrBeginCallback=" +
                result.mAsrBeginCallback);
        return true;
    }

    /**
     * Mirrors needEndCallBack for the begin flag.
     */
    public boolean needBeginCallBack(String sn) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        if ((result != null) && (1 != result.mAsrBeginCallback)) {
            LogUtil.d(TAG, "133 result.mAsrEndCallback=" + result.mAsrEndCallback + ",result.mAsrBeginCallback="
                    + result.mAsrBeginCallback);
            return true;
        } else if (result != null) {
            LogUtil.d(TAG, "13 result.mAsrEndCallback=" + result.mAsrEndCallback + ",result.mAsrBeginCallback="
                    + result.mAsrBeginCallback);
        }
        LogUtil.d(TAG, "131 result.mAsrEndCallback=");
        return false;
    }

    public boolean bothFinished(String sn) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        if (result == null) {
            LogUtil.d(TAG, "result.is null sn =" + sn);
            return false;
        }
        LogUtil.d(TAG, "result.mOnlineFinish "
                + result.mOnlineFinish + "mOfflineFinish  = " + result.mOfflineFinish + "sn = " + sn);
        return result.mOfflineFinish > 0 && result.mOnlineFinish > 0;
    }

    /**
     * For an unregistered sn the answer depends on the removal history: a previously removed sn
     * gets false, a never-seen one true.
     */
    public boolean needCallbackFinished(String sn, int onlineOrOffline) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        if (result == null) {
            LogUtil.d(TAG, "result.is null sn =" + sn);
            if (mRemoveList.contains(sn)) {
                LogUtil.d(TAG, "mRemoveList contains sn =" + sn);
                return false;
            } else {
                return true;
            }
        }
        LogUtil.d(TAG, "result.mOnlineFinish "
                + result.mOnlineFinish + "mOfflineFinish  = " + result.mOfflineFinish + "sn = " + sn);
        // 0 selects the online flag, any other value the offline flag; true means that side has
        // not finished yet.
        if (onlineOrOffline == 0) {
            return result.mOnlineFinish <= 0;
        } else {
            return result.mOfflineFinish <= 0;
        }
    }


    /**
     * 记录sn的asr识别结果，返回值：1 新sn的结果已记录；0 已有sn的结果；-1 本地丢弃的结果
     */
    public int addASRMutiplyResult(String sn, int snIndex, String asrData, int dsc_or_tts,
                                   String param, byte[] data, int offset, int length) {
        LogUtil.d(TAG, "mCurrentAsrIndex=" + mCurrentAsrIndex);
        LogUtil.d(TAG, "snIndex=" + snIndex);

        // With mCurrentAsrIndex 3, a piece with snIndex 2 returns -1 here, while snIndex 3 or
        // higher goes on.
        if (mCurrentAsrIndex > snIndex) {
            // 小于当前snIndex的任务丢弃，不返回给应用
            return -1;
        }

        ASRSnResult aSRSnResultIndex = null;
        int enAbleIndex = -1;
        // If no match is found, aSRSnResultIndex is left pointing at the last entry, which is why
        // the check below also requires enAbleIndex > -1.
        for (int i = 0; i < mSnList.size(); i++) {
            aSRSnResultIndex = mSnList.get(i);
            if (aSRSnResultIndex.mSn.equals(sn)) {
                enAbleIndex = i;
                break;
            }
        }

        LogUtil.i(TAG, "index=" + enAbleIndex);

        if (null != aSRSnResultIndex && enAbleIndex > -1) {
            LogUtil.i(TAG, "aSRSnResultIndex.mSn=" + aSRSnResultIndex.mSn);
            // mEnableUse 0 means the entry was already handed out by getASRMutiplyResultSn(int,
            // int).
            if (aSRSnResultIndex.mEnableUse == 0) {
                // 丢弃已发布的或其他的结果，不返回
                return -1;
            }
        }

        if (enAbleIndex == -1) {
            // 该sn请求首次产生结果，根据snIndex判断
            LogUtil.i(TAG, "add query sn");
            // Non-DCS data for a new sn needs a strictly greater snIndex: with mCurrentAsrIndex 3,
            // TTS data at snIndex 3 is rejected but DCS data at snIndex 3 is registered.
            if (dsc_or_tts != ASRMutiplyResult.DCS_DATA_TYPE) {
                // 非DCS结果
                if (mCurrentAsrIndex >= snIndex) {
                    // 不大于当前snIndex的任务丢弃，不返回给应用
                    return -1;
                }
            }

            // 该sn已被从sn队列中移除(发布)
            if (mRemoveList.contains(sn)) {
                return -1;
            }
            LogUtil.i(TAG, "sn successfully added");
            // The entry starts with mEnableUse -1, neither used nor marked final.
            ASRSnResult aSRResultSn = new ASRSnResult(sn, snIndex);
            mSnList.add(aSRResultSn);

            ASRMutiplyResult result = new ASRMutiplyResult
                    (asrData, dsc_or_tts, param, data, offset, length);

            mASRMutiplyResultMap.put(sn, result);

            // 最终结果或出错时更新当前处理的snIndex
            if (!TextUtils.isEmpty(asrData)) {
                try {
                    // Only a new sn whose first piece is final or an error raises
                    // mCurrentAsrIndex; partial results leave it, so later pieces at equal snIndex
                    // still pass.
                    JSONObject obj = new JSONObject(asrData);
                    String result_type = obj.optString("result_type");
                    int error = obj.optInt("error");
                    if (((!TextUtils.isEmpty(result_type)) && ("final_result").equals(result_type))
                            || (error != 0)) {
                        // mCurrentAsrIndex only grows here; it returns to -1 only through
                        // clearASRMutiplyResults.
                        if (mCurrentAsrIndex < snIndex) {
                            mCurrentAsrIndex = snIndex;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.printVoiceLog(TAG, e);
                }
            }
            return 1;
        }

        if (enAbleIndex > -1) {
            // sn已有结果，根据结果类型判断是否记录
            ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);

            // For a known sn, non-empty JSON that is neither final nor an error is ignored, and
            // unparsable JSON is logged; both still return 0.
            if (!TextUtils.isEmpty(asrData)) {
                try {
                    JSONObject obj = new JSONObject(asrData);
                    String result_type = obj.optString("result_type");
                    int error = obj.optInt("error");
                    if (((!TextUtils.isEmpty(result_type)) && ("final_result").equals(result_type))
                            || (error != 0)) {
                        if (mCurrentAsrIndex < snIndex) {
                            mCurrentAsrIndex = snIndex;
                        }
                        if (null != aSRSnResultIndex) {
                            // Sets mEnableUse to 1 for an entry that has received its final or
                            // error result.
                            aSRSnResultIndex.mEnableUse = 1;
                        }
                        // result_type 为 final_result 或 error不为0 时记录结果
                        ASRMutiplyResult.appendResult(result, asrData, dsc_or_tts, param, data, offset, length);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.printVoiceLog(TAG, e);
                }

            } else {
                // Pieces with empty asrData carry only payload bytes and are always appended.
                ASRMutiplyResult.appendResult(result, asrData, dsc_or_tts, param, data, offset, length);
            }

            return 0;
        }

        return -1;
    }

    /**
     * Removes the sn from both the list and the map and records it in the removal ring so
     * addASRMutiplyResult and needCallbackFinished treat it as finished.
     */
    public synchronized void removeASRMutiplyResult(String sn) {
        LogUtil.d(TAG, "removeASRMutiplyResult, mRemoveIndex = " + mRemoveIndex + ", mRemoveList = " + mRemoveList);
        boolean bRet = false;
        for (int i = 0; i < mSnList.size(); i++) {
            ASRSnResult item = mSnList.get(i);
            LogUtil.d(TAG, "removing sn: " + sn + ", itemSn: " + item.mSn);
            if (item.mSn.equals(sn)) {
                ASRMutiplyResult result = mASRMutiplyResultMap.remove(item.mSn);
                // 最多保留100个已移除的sn，循环覆盖
                if (mRemoveIndex < mRemoveList.size()) {
                    mRemoveList.set(mRemoveIndex, sn);
                } else {
                    mRemoveList.add(mRemoveIndex, sn);
                }
                // After the 100th removal the index wraps to 0, so the 101st removed sn overwrites
                // the first.
                mRemoveIndex = (mRemoveIndex + 1) % 100;
                bRet = mSnList.remove(item);
                bRet = bRet && (result != null);
                break;
            }
        }
    }

    /**
     * Returns the live internal list, not a copy, so callers see and can affect later changes.
     */
    public ArrayList<ASRSnResult> getSnList() {
        return mSnList;
    }

    /**
     * The removal ring is kept, so sns removed before a clear are still rejected afterwards.
     */
    public void clearASRMutiplyResults() {
        mSnList.clear();
        mASRMutiplyResultMap.clear();
        mCurrentAsrIndex = -1;
    }

    /**
     * Returns the sn's position in mSnList, -1 when it is absent, and also -1 when it was already
     * handed out (mEnableUse 0).
     */
    public int needReturnASRMutiplyResult(String sn, int snIndex) {
        int index = -1;
        int enableUse = -1;
        ASRSnResult aSRSnResult = null;
        for (int i = 0; i < mSnList.size(); i++) {
            aSRSnResult = mSnList.get(i);
            if (aSRSnResult.mSn.equals(sn)) {
                enableUse = aSRSnResult.mEnableUse;
                LogUtil.d(TAG, "enableUse=" + enableUse);
                index = i;
                break;
            }
        }

        if (enableUse == 0) {
            return -1;
        } else {
            return index;
        }
    }

    /**
     * Per-sn bookkeeping kept in mSnList alongside the result stored in the map.
     */
    public static class ASRSnResult {
        public String mSn;
        public int mSnIndex;
        /**
         * -1 at registration, 1 after a final or error result arrives for a known sn, 0 once
         * handed out; only 0 blocks further use.
         */
        public int mEnableUse;

        ASRSnResult(String sn, int snIndex) {
            mSn = sn;
            mSnIndex = snIndex;
            mEnableUse = -1;
        }
    }
}
