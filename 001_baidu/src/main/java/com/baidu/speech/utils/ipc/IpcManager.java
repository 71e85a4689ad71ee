/*
 * Keeps one binding per process to the speech IPC service and passes what the service sends to one
 * callback. bind first builds the reply Messenger on the main looper, then asks the system to
 * bind. Once connected, mConnection sends the service one message whose replyTo is that Messenger,
 * which tells the service where to answer. setCallback may be called before or after bind, because
 * the handler reads the callback again for each message.
 */
package com.baidu.speech.utils.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;

/**
 * Binds this app's speech IPC service (action ACTION_IPC, which may run in another process) when
 * IPC is enabled in ConfigUtil. On connection it hands the service a reply Messenger; each message
 * the service sends back reaches the callback as (what, bundle "message", bundle "data").
 */
public class IpcManager {
    private static final String TAG = "IpcManager";
    public static final String ACTION_IPC = "com.baidu.speech.action.IPC";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_DATA = "data";

    /**
     * Volatile so that the double-checked getInstance sees a fully built instance.
     */
    private static volatile IpcManager sInstance;

    private volatile IpcMsgCallback mCallback;
    /**
     * Set only from bindService's result, under bind's lock; once true it stops a later bind from
     * creating a second Messenger and binding again.
     */
    private boolean mBound = false;
    private Messenger mReceiver;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // An obtained message with nothing set, so what is 0; it carries only replyTo.
            Message hello = Message.obtain();
            hello.replyTo = mReceiver;
            try {
                new Messenger(service).send(hello);
            } catch (RemoteException e) {
                LogUtil.printVoiceLog(TAG, e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.i(TAG, "ipc service disconnected: " + name);
        }
    };

    private IpcManager() {
    }

    public static IpcManager getInstance() {
        if (sInstance == null) {
            synchronized (IpcManager.class) {
                if (sInstance == null) {
                    sInstance = new IpcManager();
                }
            }
        }
        return sInstance;
    }

    public void setCallback(IpcMsgCallback callback) {
        mCallback = callback;
    }

    public synchronized void bind(Context context) {
        // Returns with no log and no result on a null context, an existing binding or IPC
        // disabled.
        if (context == null || mBound || !ConfigUtil.isEnableIPC()) {
            return;
        }
        mReceiver = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Read once into a local so that a concurrent setCallback(null) cannot clear it
                // between the check and the call.
                IpcMsgCallback callback = mCallback;
                if (callback != null) {
                    Bundle bundle = msg.getData();
                    callback.onIpcMsgReceived(msg.what, bundle.getString(KEY_MESSAGE), bundle.getByteArray(KEY_DATA));
                }
            }
        });
        // setPackage limits the intent to services of the caller's own package.
        Intent intent = new Intent(ACTION_IPC).setPackage(context.getPackageName());
        try {
            // If bindService throws, mBound stays false, so a later bind may try again.
            mBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            LogUtil.printVoiceLog(TAG, e);
        }
        LogUtil.i(TAG, "bind ipc service: " + mBound);
    }
}
