/*
 * Routes text synthesis to an online engine, an offline engine, or both, according to the TtsMode
 * of each request. The constructor builds both engines and a MixPolicy and applies the setter's
 * current config. initEngine initializes each engine once, keeping bit 0 (offline) and bit 1
 * (online) of initFlags set after success, and isInitialized reads those bits. synthesize may
 * block. It waits on a lock and condition shared by every instance until the network returns,
 * wakeupPreload signals, or synthesis time runs out, and AIGC requests also wait on a semaphore
 * driven by setAigcStatus. Failed online attempts retry by calling synthesize again with an
 * incremented sequence number.
 */
package com.baidu.tts;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.TtsMode;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理离在线合成器
 */
public class MultiModeSynthesizer {

    /**
     * Log tag combining the class name with appId, used for every log line of this instance.
     */
    private final String tag;

    // 在线合成器
    private final OnlineSynthesizer onlineEngine;

    // 离线合成器
    private final OfflineSynthesizer offlineEngine;

    /**
     * Decides for MIX requests whether the online engine is used; it holds the current config,
     * which stopAll clears to null.
     */
    private final MixPolicy mixPolicy;

    /**
     * Supplies the config at construction and is passed to the environment and checker setup on
     * every initEngine call.
     */
    private final TtsParamSetter engineParams;

    /**
     * Config used by init, reload and refresh, and by synthesize when a request has no extra
     * params; replaced only through setEngineParams.
     */
    private TtsConfig synthParams;

    // 记录算法引擎的初始化，以免重复初始化
    private int initFlags;

    protected String appId;

    /**
     * Result of the last offline initialization; in MIX mode a non-null value selects the offline
     * or auth failure error. Online init never writes it.
     */
    private TtsError lastResult;

    /**
     * Starts with no permits and holds one permit while aigcReady is true, so an acquire followed
     * by a release passes only when ready.
     */
    private final Semaphore aigcSemaphore = new Semaphore(0);

    /**
     * Mirrors the last value given to setAigcStatus; getAndSet there turns a repeated call with
     * the same value into a no-op.
     */
    private AtomicBoolean aigcReady = new AtomicBoolean(false);

    /**
     * Static, so this lock and its condition are shared by every instance; one wakeupPreload wakes
     * waiters of all instances at once.
     */
    private static final Lock lock = new ReentrantLock();

    private static final Condition condition = lock.newCondition();


    public MultiModeSynthesizer(String appId, TtsParamSetter engineParams, SynthesizerListener listener) {
        this.appId = appId;
        tag = LogTagUtil.getTag("MultiModeSynthesizer", appId);
        onlineEngine = new OnlineSynthesizer(appId, listener);
        offlineEngine = new OfflineSynthesizer(appId, listener);
        mixPolicy = new MixPolicy(appId);
        this.engineParams = engineParams;
        TtsConfig config = engineParams.getConfig();
        LoggerProxy.d(tag, "engineParams " + config);
        // setEngineParams stores the config and also hands it to mixPolicy, so both start from the
        // same config.
        setEngineParams(config);
    }

    /**
     * Wakes every thread blocked in waitForNetwork in any instance. Those threads stop waiting at
     * once, whether or not the network is back. signalAll requires holding the lock, hence the
     * lock and unlock around it.
     */
    public static void wakeupPreload(){
        LoggerProxy.d("MultiModeSynthesizer", "wakeupPreload notify");
        lock.lock();
        try{
            condition.signalAll();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }


    /**
     * 初始化合成器
     *
     * @param ttsMode 合成模型
     */
    public TtsError initEngine(TtsMode ttsMode) {
        // Environment setup and the check run on every call, even when the engines are already
        // initialized; a failed check returns its error without touching initFlags.
        SynthEnvironment.getInstance().init(ttsMode, engineParams);
        CheckResult checkResult = EngineChecker.getInstance().check(ttsMode, engineParams.getConfig());
        if (!checkResult.isPassed()) {
            return checkResult.getError();
        }
        TtsError onlineError = null;
        TtsError offlineError;
        LoggerProxy.d(tag, "initial  " + ttsMode);
        if (ttsMode == TtsMode.OFFLINE) {
            // A set bit skips re-initialization; a failed init leaves the bit clear, so a later
            // call tries again.
            if ((initFlags & 1) == 0) {
                offlineError = offlineEngine.init(synthParams.getOfflineParams());
                lastResult = offlineError;
                if (offlineError == null) {
                    initFlags |= 1;
                } else {
                    return offlineError;
                }
            } else {
                LoggerProxy.d(tag, "OfflineSynthesizer already init ");
            }

        } else if (ttsMode == TtsMode.ONLINE) {
            // Tests bit 1: with initFlags 1, (1 >> 1) & 1 is 0, so online init runs.
            if (((initFlags >> 1) & 1) == 0) {
                onlineError = onlineEngine.init(synthParams.getOnlineParams());

                if (onlineError == null) {
                    initFlags |= 2;
                } else {
                    return onlineError;
                }

            } else {
                LoggerProxy.d(tag, "OnlineSynthesizer already init ");
            }

        } else if (ttsMode == TtsMode.MIX) {
            // In MIX both engines are tried even when one fails, and the result is chosen
            // afterwards from both outcomes.
            if ((initFlags & 1) == 0) {
                offlineError = offlineEngine.init(synthParams.getOfflineParams());
                lastResult = offlineError;
                if (offlineError == null) {
                    initFlags |= 1;
                }
            } else {
                LoggerProxy.d(tag, "OfflineSynthesizer already init ");
            }

            if (((initFlags >> 1) & 1) == 0) {
                onlineError = onlineEngine.init(synthParams.getOnlineParams());

                if (onlineError == null) {
                    initFlags |= 2;
                }
            } else {
                LoggerProxy.d(tag, "OnlineSynthesizer already init ");
            }
            // Both failed gives MIX_ENGINE_AUTH_FAILURE, only online gives ONLINE_INIT_FAILURE,
            // and only offline gives OFFLINE_INIT_FAILURE. If offline was initialized earlier,
            // lastResult still holds that successful null.
            if (onlineError != null && lastResult != null) {
                return TtsErrorFactory.getInstance().getError(TtsErrorEnum.MIX_ENGINE_AUTH_FAILURE);
            } else if (onlineError != null) {
                return TtsErrorFactory.getInstance().getError(TtsErrorEnum.MIX_ENGINE_ONLINE_INIT_FAILURE);
            } else if (lastResult != null) {
                return TtsErrorFactory.getInstance().getError(TtsErrorEnum.MIX_ENGINE_OFFLINE_INIT_FAILURE);
            } else {
                return null;
            }

        }
        // Successful OFFLINE and ONLINE inits, and any mode not handled above, end here with null.
        return null;
    }


    /**
     * 停止合成
     */
    public TtsError stopAll() {
        // synthParams is kept, but mixPolicy has no config until setEngineParams is called again.
        onlineEngine.stop();
        offlineEngine.stop();
        mixPolicy.setConfig(null);
        return null;

    }

    // 设置参数
    public void setEngineParams(TtsConfig synthParams) {
        this.synthParams = synthParams;
        mixPolicy.setConfig(synthParams);
    }

    /**
     * 合成
     */
    public TtsError synthesize(SynthesisRequest request) {
        try {
            request.setStarted(true);
            TtsError onlineError = null;
            TtsMode ttsMode = request.getTtsMode();

            String operator = SynthEnvironment.getInstance().getOperatorName();
            LoggerProxy.d(tag, "operatorName = " + operator + " , ttsMode = " + ttsMode);

            request.putStatistic("operator", operator);
            request.putStatistic("syn_stime", System.currentTimeMillis());

            TtsError offlineError = null;
            TtsConfig requestConfig = null;
            SynthMethod methodEnum = request.getMethod();
            String sn = request.getSn();
            boolean isUseOnline;

            // With extra params, a fresh setter receives copies of the current online and offline
            // params. Per-request keys therefore change only this request's config, not
            // synthParams.
            Map<String, String> map = request.getExtraParams();
            if (map != null) {
                // 单次合成的参数写入一份配置副本
                TtsParamSetter ttsParamSetter = new TtsParamSetter(appId);
                requestConfig = ttsParamSetter.getConfig();
                requestConfig.setOnlineParams((OnlineParams) synthParams.getOnlineParams().copy());
                requestConfig.setOfflineParams((OfflineParams) synthParams.getOfflineParams().copy());
                Set<Map.Entry<String, String>> entrySet = map.entrySet();
                for (Map.Entry<String, String> en : entrySet) {
                    try {
                        // Keys that are not TtsParamKey names make valueOf throw and are skipped,
                        // as are values for which setParam throws.
                        TtsParamKey key = TtsParamKey.valueOf(en.getKey());
                        ttsParamSetter.setParam(key, en.getValue());
                        LoggerProxy.d(tag, "key " + en.getKey() + " , value " + en.getValue());
                    } catch (Exception ignored) {
                    }
                }
            } else {
                requestConfig = synthParams;
            }

            OnlineParams onlineParams = requestConfig.getOnlineParams();
            OfflineParams offlineParams = requestConfig.getOfflineParams();
            SynthTimeType timeType = null;
            // Each branch sets isUseOnline, which picks the returned error and the use_online
            // statistic.
            switch (ttsMode) {
                case OFFLINE:
                    isUseOnline = false;
                    timeType = SynthTimeType.OFFLINE;
                    offlineError = offlineEngine.synthesize(request, offlineParams);
                    break;
                case ONLINE:
                    isUseOnline = true;
                    timeType = SynthTimeType.ONLINE;
                    onlineError = onlineEngine.synthesize(request, onlineParams);
                    if (onlineError != null) {

                        // Retries only for methods that allow online retry and for errors other
                        // than ONLINE_ENGINE_REQUEST_RESULT_ERROR.
                        if (SynthMethod.isOnlineRetryEnabled(methodEnum)) {
                            TtsErrorEnum errorEnum = onlineError.getErrorEnum();
                            LoggerProxy.d(tag, "ttsError enum=" + errorEnum);
                            if (shouldRetry(errorEnum)) {
                                boolean isNetWorkAvailable = SynthEnvironment.getInstance().isNetworkAvailable();
                                int remainSynthesizeTime = RemainTimeTracker.getInstance(appId).getRemainSynthesizeTime();
                                LoggerProxy.d(tag, "isNetWorkAvailable " + isNetWorkAvailable
                                        + " , remainSynthesizeTime " + remainSynthesizeTime);
                                // Blocks while the network is down until woken or out of synthesis
                                // time; network availability is then checked again before any
                                // retry.
                                waitForNetwork(isNetWorkAvailable, remainSynthesizeTime);
                                if (SynthEnvironment.getInstance().isNetworkAvailable()) {
                                    // AIGC methods also wait, while synthesis time remains, until
                                    // setAigcStatus(true) has made a permit available.
                                    if (SynthMethod.isAigcMethod(methodEnum) && !aigcReady.get()
                                            && RemainTimeTracker.getInstance(appId).getRemainSynthesizeTime() > 0) {
                                        LoggerProxy.d(tag, "wait aigc before " + aigcSemaphore.availablePermits());
                                        // If a permit is already available it is left in place and
                                        // the thread does not block. A waiter hands the permit back,
                                        // so every waiter passes.
                                        if (aigcSemaphore.availablePermits() == 0) {
                                            aigcSemaphore.acquire();
                                            aigcSemaphore.release();
                                        }

                                        LoggerProxy.d(tag, "wait aigc after");
                                    }
                                    // A retry needs remaining retry time. It waits 200 ms, raises
                                    // the numeric second part of the sn by one, and recurses,
                                    // returning that call's result. Statistics below are then
                                    // recorded only by the final call.
                                    int remainRetryTime = RemainTimeTracker.getInstance(appId).getRemainRetryTime();
                                    if (remainRetryTime > 0) {
                                        Thread.sleep(200);
                                        LoggerProxy.d(tag, "retry synthesizer sn=" + sn + " remainTime " + remainRetryTime);
                                        String[] origin = SnUtils.split(sn);
                                        sn = SnUtils.build(origin[0], Integer.parseInt(origin[1]) + 1);
                                        request.setSn(sn);
                                        LoggerProxy.d(tag, "synthesize synthesize ");
                                        return synthesize(request);
                                    }
                                }
                            }
                        }

                    }
                    // Without a retry, the online error falls through and is returned as is.
                    break;
                case MIX:
                default:
                    // 在线合成失败时，进行重试
                    timeType = SynthTimeType.MIX;
                    // The wait runs before mixPolicy decides, so a reconnect during the wait can
                    // still lead to online use.
                    if (SynthMethod.isMixRetryEnabled(methodEnum)) {
                        waitForNetwork(SynthEnvironment.getInstance().isNetworkAvailable(),
                                RemainTimeTracker.getInstance(appId).getRemainSynthesizeTime());
                    }

                    isUseOnline = mixPolicy.shouldUseOnline();
                    LoggerProxy.i(tag, "isUseOnline = " + isUseOnline + " , methodEnum = " + methodEnum);
                    if (!isUseOnline) {
                        LoggerProxy.i(tag, "mix_a ---> directly to offline synth "
                                + request.getRemainText());
                        offlineError = offlineEngine.synthesize(request, offlineParams);
                        // This path records MODEL_INACTIVITY_NETWORK as the online error for
                        // statistics but returns offlineError, because isUseOnline is false.
                        onlineError = TtsErrorFactory.getInstance().getError(TtsErrorEnum.MODEL_INACTIVITY_NETWORK);
                    } else {
                        onlineError = onlineEngine.synthesize(request, onlineParams);
                        if (onlineError != null) {
                            TtsErrorEnum errorEnum = onlineError
                                    .getErrorEnum();
                            LoggerProxy.i(tag, "ttsError enum=" + errorEnum);

                            // Same retry rule as ONLINE mode, but without waiting for network or
                            // AIGC readiness first.
                            if (SynthMethod.isMixRetryEnabled(methodEnum) && shouldRetry(errorEnum)) {
                                int remainTime = RemainTimeTracker.getInstance(appId).getRemainRetryTime();
                                if (remainTime > 0) {
                                    Thread.sleep(200);
                                    LoggerProxy.d(tag, "retry synthesizer sn=" + sn);
                                    String[] origin = SnUtils.split(sn);
                                    sn = SnUtils.build(origin[0], Integer.parseInt(origin[1]) + 1);
                                    request.setSn(sn);
                                    return synthesize(request);
                                }
                            }

                            String onlineErrorMsg = onlineError.getDetailMessage();
                            int errorCode = onlineError.getDetailCode();
                            LoggerProxy.i(tag, "online synthesize tts error=" + onlineErrorMsg);
                            // The online error code and message are stored on the request before
                            // any offline fallback.
                            request.putErrorInfo("online_ecode", errorCode);
                            request.putErrorInfo("online_msg", onlineErrorMsg);
                            // The offline fallback continues from the request's remaining text,
                            // not from the start.
                            if (shouldRetry(errorEnum)) {

                                String remainText = request.getRemainText();
                                int currentSynthesized = request
                                        .getCurrentSynthesized();
                                LoggerProxy.i(tag,
                                        "mix_a ---> switch to offline synth " + remainText + ",currentSynthesized=" + currentSynthesized + ", sn=" + request.getSn());
                                offlineError = offlineEngine.synthesize(request, offlineParams);
                                if (offlineError == null) {
                                    isUseOnline = false;
                                } else {
                                    TtsErrorEnum offlineErrorEnum = offlineError.getErrorEnum();
                                    // With nothing left to synthesize offline, the online error is
                                    // returned instead; any other offline outcome, success or
                                    // error, is returned as offline.
                                    if (offlineErrorEnum == TtsErrorEnum.OFFLINE_ERR_NO_TEXT) {
                                        LoggerProxy.e(tag, "remainText is empty , can't synthesize continue, sn=" + request.getSn());
                                        isUseOnline = true;
                                    } else {
                                        isUseOnline = false;
                                    }
                                }
                            } else {
                                // ONLINE_ENGINE_REQUEST_RESULT_ERROR skips the offline fallback
                                // and returns the online error.
                                LoggerProxy.e(tag, "---> errorEnum=" + errorEnum);
                                isUseOnline = true;
                            }
                        } else {
                            isUseOnline = true;
                        }
                    }
                    break;
            }
            request.putStatistic("use_online", isUseOnline ? 1 : 0);
            request.putStatistic("syn_etime", System.currentTimeMillis());
            // A JSON failure only drops asr_info; the returned error is unaffected.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("asr_content", requestConfig.getAsrContent());
                request.putStatistic("asr_info", jsonObject);
            } catch (JSONException e) {
                LoggerProxy.d(tag, "json exception");
            }
            SynthStatistics.getInstance(appId).record(timeType, onlineError, offlineError, requestConfig, request);
            // Example: in MIX, online fails with a retriable error and offline succeeds, so
            // isUseOnline is false and null is returned.
            return isUseOnline ? onlineError : offlineError;
        } catch (InterruptedException e) {
            // Interruption during a wait or sleep is rethrown unchanged as an unchecked throw,
            // since synthesize declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }


    /**
     * Only ONLINE_ENGINE_REQUEST_RESULT_ERROR counts as non-retriable; every other value, null
     * included, returns true.
     */
    private boolean shouldRetry(TtsErrorEnum errorEnum) {
        return errorEnum != TtsErrorEnum.ONLINE_ENGINE_REQUEST_RESULT_ERROR;
    }

    /**
     * Each pass waits at most remainSynthesizeTime ms. A timeout refreshes both values and loops,
     * while a signal returns at once. Example: no network with 3000 ms left waits up to 3000 ms,
     * then checks again. It returns immediately when the network is up or no time remains.
     */
    private void waitForNetwork(boolean isNetWorkAvailable, int remainSynthesizeTime) throws InterruptedException {
        while ( (!isNetWorkAvailable) && (remainSynthesizeTime > 0)) {
            LoggerProxy.d(tag, "wait before " + remainSynthesizeTime);
            lock.lock();
            boolean signalAll = false;
            try {
                // await returns false on timeout and true when woken before it.
                signalAll = condition.await(remainSynthesizeTime, TimeUnit.MILLISECONDS);
            } finally {
                lock.unlock();
            }

            LoggerProxy.d(tag, "wait after awaitResult " + signalAll);
            if (!signalAll) {
                 remainSynthesizeTime = RemainTimeTracker.getInstance(appId).getRemainSynthesizeTime();
                 isNetWorkAvailable = SynthEnvironment.getInstance().isNetworkAvailable();
            } else {
                // 被唤醒后不再等待
                return;
            }
        }
    }


    /**
     * MIX needs both bits: initFlags 1 (offline only) returns false, 3 returns true.
     */
    public boolean isInitialized(TtsMode ttsMode) {
        if (ttsMode == TtsMode.OFFLINE) {
            return (initFlags & 1) == 1;
        } else if (ttsMode == TtsMode.ONLINE) {
            return ((initFlags >> 1) & 1) == 1;
        } else if (ttsMode == TtsMode.MIX) {
            return ((initFlags) & 3) == 3;
        }
        return false;
    }

    public int getOfflineRemainTime(String resourceNameKey) {
        return offlineEngine.getRemainTime(resourceNameKey);
    }

    public int getOfflineLimit() {
        return offlineEngine.getLimit();
    }

    /**
     * 重新加载离线部分
     */
    public TtsError reloadOffline() {
        // Reload uses the current offline params and leaves initFlags unchanged.
        return offlineEngine.reload(synthParams.getOfflineParams());
    }

    /**
     * 通知在线合成器参数有变
     */
    public void refreshOnline() {
        onlineEngine.refreshParams(synthParams.getOnlineParams());
    }

    /**
     * While any thread is queued in acquire on aigcSemaphore, no request is sent and a new
     * TtsError is returned instead of the engine's result.
     */
    public TtsError requestOnlineEngine() {
        if (aigcSemaphore.getQueueLength() == 0) {
            return onlineEngine.request();
        } else {
            LoggerProxy.d(tag, "awaiting ,don't request");
            return new TtsError();
        }
    }

    /**
     * Becoming ready releases one permit, which stays while ready and lets every waiter pass, also
     * one that checked aigcReady just before; becoming not ready takes it back.
     */
    public void setAigcStatus(boolean isReady) {
        // Only an actual change releases or takes a permit. acquireUninterruptibly on the change
        // to false can block while a waiter holds the permit between its acquire and release.
        if (aigcReady.getAndSet(isReady) != isReady) {
            if (isReady) {
                LoggerProxy.d(tag, "aigc notify");
                aigcSemaphore.release();
            } else {
                aigcSemaphore.acquireUninterruptibly();
            }
        }
    }

    // 不声明地抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast with T inferred as RuntimeException at the call site lets a checked
        // exception escape without a throws clause; the method never returns normally.
        throw (T) thrown;
    }
}
