package com.baidu.speech.asr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.speech.EventManager;
import com.baidu.speech.IEventListener;
import com.baidu.speech.core.BDSMessage;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.analysis.AnalysisInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the managers whose commands go to a native core: posts each command to the core of its
 * type, takes that core's events (receiveCoreEvent), keeps the listeners (each once), hands every
 * event to them on the main thread, and lets offline collection see each command and event once.
 */
abstract class CoreEventManager implements EventManager, BDSSDKLoader.BDSCoreEventListener {

    protected final String TAG = getClass().getSimpleName();
    /**
     * A synchronized list; sendEvent locks it while iterating, so registering from another thread
     * waits.
     */
    private final List<IEventListener> listeners = Collections.synchronizedList(new ArrayList<IEventListener>());
    /**
     * The main looper's handler, so listeners run on the main thread in the order events are
     * posted.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BDSSDKLoader.BDSSDKInterface mCore;

    /** coreType null: the subclass runs the commands itself. */
    CoreEventManager(Context context, String coreType) {
        // A null coreType never loads a core, so every command goes to answerWithoutCore unless
        // postCommand is overridden.
        mCore = coreType == null ? null : ASREngine.getCore(context, coreType);
        if (mCore != null) {
            mCore.setListener(this);
        }
    }

    /** An event of the core, on the core's thread; by default none is taken. */
    @Override
    public void receiveCoreEvent(BDSMessage event, BDSSDKLoader.BDSSDKInterface fromCoreInstance) {
    }

    /** Answers a command that no linked core can run; by default nothing answers. */
    protected void answerWithoutCore(String name) {
    }

    /** Runs a non-empty command. */
    protected void postCommand(String name, String params, byte[] data) {
        if (mCore != null) {
            ASREngine.postToCore(mCore, name, params, data);
        } else {
            answerWithoutCore(name);
        }
    }

    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        // Collection sees every command, including ones with an empty name that go no further.
        if (ConfigUtil.isEnableOfflineCollection()) {
            AnalysisInterceptor.getInstance().send(name, params, data, offset, length);
        }
        if (TextUtils.isEmpty(name)) {
            return;
        }
        LogUtil.i(TAG, "send name: " + name + ", params: " + params);
        postCommand(name, params, data);
    }

    /** Hands an event to every listener registered when it runs on the main thread. */
    protected void sendEvent(final String name, final String params, final byte[] data, final int offset,
                             final int length) {
        // Collection sees the event at once on the caller's thread; listeners see it later.
        if (ConfigUtil.isEnableOfflineCollection()) {
            AnalysisInterceptor.getInstance().onEvent(name, params, data, offset, length);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.v(TAG, "onEvent name: " + name + ", params: " + params);
                // Listeners are read when the task runs, so one removed after the post is not
                // called.
                synchronized (listeners) {
                    for (IEventListener listener : listeners) {
                        listener.onEvent(name, params, data, offset, length);
                    }
                }
            }
        });
    }

    @Override
    public void registerListener(IEventListener listener) {
        // A null listener is ignored. One already present, by equals, is not added twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(IEventListener listener) {
        listeners.remove(listener);
    }

    protected void removeAllListeners() {
        listeners.clear();
    }
}
