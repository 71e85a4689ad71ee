/*
 * Wraps a MicEngine and fans each event it reports out to every registered listener, with one
 * main-thread post per listener. A failure while building the engine is kept in initException and
 * leaves the engine null. Later commands then reach no engine, and a "mic.start" instead tells
 * each listener "mic.stopped" with the failure message. When offline collection is enabled,
 * AnalysisInterceptor sees every command sent and every event the engine reports.
 */
package com.baidu.speech.asr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.speech.EventManager;
import com.baidu.speech.IEventListener;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.analysis.AnalysisInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventManagerMic implements EventManager {

    private static final String TAG = EventManagerMic.class.getSimpleName();

    private static final String version = "1.1.0.20161226"; // 版本号
    private Context mContext;
    /**
     * Iterating this synchronized list still needs an explicit synchronized block, which the loops
     * in send take.
     */
    private List<IEventListener> listeners = Collections.synchronizedList(new ArrayList<IEventListener>()); // 通过Manager发送的事件,都可以被所有模块监听到，不控制顺序
    private MicEngine mEngine;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Exception initException = null;

    public EventManagerMic(final Context context) {
        mContext = context;
        try {
            mEngine = new MicEngine(context);
        } catch (Exception e) {
            LogUtil.printVoiceLog(TAG, e);
            e.printStackTrace();
            initException = e;
        }
    }

    /**
     * @param mCommand 事件名称。必填
     * @param mParam 事件参数。可选
     * @param data 自定义数据，给定后，其有效域由offset,length给出。可选
     * @param offset 自定义数据的有效域偏移量。可选
     * @param length 自定义数据的有效域长度。可选
     */
    @Override
    public void send(String mCommand, String mParam, byte[] data, int offset, int length) {
        // Runs before the empty-command check, so the interceptor also receives null or empty
        // commands.
        if(ConfigUtil.isEnableOfflineCollection()){
        	AnalysisInterceptor.getInstance().send(mCommand, mParam, data, offset, length);
        }
        if (TextUtils.isEmpty(mCommand)) {
            return;
        }
        // One Runnable is posted per listener registered at this moment; a listener added later
        // does not get this notice.
        if ("mic.start".equals(mCommand) && initException != null) {
            synchronized (listeners) {
                for (final IEventListener listener : listeners) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                LogUtil.v(TAG, "onEvent mCommand : mic.error and mic.exit  onEvent mParam : "
                                        + initException.getMessage());
                                // The delivered event is named mic.stopped, and its params are the
                                // exception message as is.
                                listener.onEvent("mic.stopped", initException.getMessage(), null, 0,
                                        0);
                            }
                        }
                    });
                }
            }
        }

        if (mEngine != null && mCommand != null) {
            // The engine listener is replaced on every send, so each event is fanned out to the
            // list as it stands when the event arrives.
            mEngine.setListener(new IEventListener() {
                @Override
                public void onEvent(final String name, final String params, final byte[] data, final int offset,
                        final int length) {
                    LogUtil.v(TAG, "onEvent listeners.size=" + listeners.size());
                    synchronized (listeners) {
                        for (final IEventListener listener : listeners) {
                            // 在主线程中回调监听器
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (listener != null) {
                                        LogUtil.v(TAG, "onEvent mCommand : " + name + " onEvent mParam : "
                                                + params);
                                        listener.onEvent(name, params, data, offset, length);
                                    }

                                }
                            });
                        }
                    }
                    // Runs on the engine's calling thread right after the posts are queued, so the
                    // interceptor may see the event before any listener does.
                    if(ConfigUtil.isEnableOfflineCollection()){
                    	AnalysisInterceptor.getInstance().onEvent(name, params, data, offset, length);
                    }
                }
            });
            // Only the command and params reach the engine; data, offset and length are not passed
            // on.
            mEngine.postEvent(mCommand, mParam);
        }
    }

    @Override
    public void registerListener(IEventListener listener) {
        // A null or already registered listener is ignored, so each posted event reaches a
        // listener at most once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(IEventListener listener) {
        // Removal affects only events posted after it; runnables already queued still call the
        // listener.
        listeners.remove(listener);
    }

    public final static String getSDKVersion() {
        return version;
    }
}
