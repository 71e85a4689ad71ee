/*
 * Routes commands to a DcsControl core and relays every event that core reports to all registered
 * listeners on the Android main thread. The constructor builds the core once. If that throws, the
 * core stays null, and only an "eventpost.start" command still gets an answer: a synthesized error
 * followed by a finish. Each send installs a fresh forwarding listener on the core before posting,
 * so events always travel through sendEvent and its main-thread handler.
 */
package com.baidu.speech.asr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.speech.EventManager;
import com.baidu.speech.IEventListener;
import com.baidu.speech.utils.JsonUtil;
import com.baidu.speech.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class EventManagerDcs implements EventManager {

    private static final String TAG = EventManagerDcs.class.getSimpleName();

    /**
     * Duplicates are kept: a listener registered twice gets each event twice, and one unregister
     * removes only one copy.
     */
    private ArrayList<IEventListener> listeners = new ArrayList<IEventListener>(); // 通过Manager发送的事件,都可以被所有模块监听到，不控制顺序
    private DcsControl mDcsControl;
    private Context mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public EventManagerDcs(final Context context) {
        mContext = context;
        try {
            // If construction throws, the exception is only logged and mDcsControl stays null,
            // which send checks on every call.
            mDcsControl = new DcsControl(mContext);
        } catch (Exception e) {
            LogUtil.printVoiceLog(TAG, e);
        }
    }

    @Override
    public void send(String mCommand, String mParam, byte[] data, int offset, int length) {
        if (TextUtils.isEmpty(mCommand)) {
            return;
        }
        if (mDcsControl != null) {
            // The forwarding listener is replaced on every send, so the core always reports
            // through this manager's current listener list.
            mDcsControl.setListener(new IEventListener() {

                @Override
                public void onEvent(final String name, final String params, final byte[] data, final int offset,
                        final int length) {
                    sendEvent(name, params, data, offset, length);
                }
            });
            // All three branches make the same call; only data is passed on, not offset or length.
            if (mCommand.equals("eventpost.start")) {
                // 开始
                mDcsControl.postEvent(mCommand, mParam, data);
            } else if (mCommand.equals("eventpost.cancel")) {
                // 取消
                mDcsControl.postEvent(mCommand, mParam, data);
            } else {
                // 其他命令
                mDcsControl.postEvent(mCommand, mParam, data);
            }

        } else if (mCommand.equals("eventpost.start")) {
            // Without a core the post cannot run: its listener gets the error and the finish.
            HashMap<String, Object> error = new HashMap<String, Object>();
            error.put("errorDomain", 1);
            error.put("errorCode", -1);
            error.put("errorDesc", "JNI: ASR Core native layer is not initialized!");
            // messageId is read from the command params, with an empty string when it is absent,
            // and the same JSON goes into both events below.
            error.put("dcsMessageid", JsonUtil.getStrFromStr(mParam, "messageId", ""));
            String errParams = new JSONObject(error).toString();
            // Both posts go to the same main-looper handler, so listeners see dcs.error before
            // dcs.finish; other commands sent without a core are dropped.
            sendEvent("dcs.error", errParams, null, 0, 0);
            sendEvent("dcs.finish", errParams, null, 0, 0);
        }
    }

    /**
     * Returns at once; delivery happens later on the main thread, so a caller on any thread never
     * runs listener code itself.
     */
    private void sendEvent(final String name, final String params, final byte[] data, final int offset, final int length) {
        // 在主线程中回调监听器
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                LogUtil.v(TAG, "onEvent mCommand: " + name + ", params: " + params + ", thread: "
                        + Thread.currentThread().getName());

                // A copy of the list is iterated, so a listener may unregister itself while the
                // event is delivered; another thread's register or unregister waits for the lock.
                synchronized (listeners) {
                    for (IEventListener listener : new ArrayList<IEventListener>(listeners)) {
                        if (listener != null) {
                            listener.onEvent(name, params, data, offset, length);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void registerListener(IEventListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void unregisterListener(IEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

}
