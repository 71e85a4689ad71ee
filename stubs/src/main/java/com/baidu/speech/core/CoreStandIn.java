package com.baidu.speech.core;

import android.content.Context;
import android.media.AudioFormat;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.baidu.speech.audio.MicrophoneServer;
import com.baidu.speech.utils.JsonUtil;
import com.baidu.speech.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Stands in for the native speech library's cores (the engines that BDSSDKLoader hands out by
 * type): the base of the recognition, wake-up, upload and event post core stand-ins. Each message
 * posted is copied (its sender reuses the array) and handled in turn on the core's own thread;
 * events go to the listener as BDSMessages with typed parameters, as a native core reports them.
 * Each core has a handle: the native stand-in of WebsocketCallBack.wsCallback hands each call to
 * the core whose handle it carries.
 */
public abstract class CoreStandIn implements BDSSDKLoader.BDSSDKInterface {

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, CoreStandIn> sCores = new ConcurrentHashMap<Long, CoreStandIn>();

    protected final String TAG = getClass().getSimpleName();
    protected final Context mContext;
    protected final long mHandle = sNextHandle.getAndIncrement();
    private final ExecutorService mThread;
    private volatile BDSSDKLoader.BDSCoreEventListener mListener;

    protected CoreStandIn(Context context) {
        mContext = context;
        final String name = TAG;
        mThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
        sCores.put(mHandle, this);
    }

    /** Handles one command: its name, its parameters and a copy of its data (or null). */
    protected abstract void handle(String name, BDSMessage message) throws Exception;

    /** A WebSocket event of a socket this core opened (WebsocketCallBack's types). */
    protected void onWebsocketEvent(int type, BDSHTTPResponse response) {
    }

    @Override
    public boolean instanceInitialized() {
        return true;
    }

    @Override
    public void setListener(BDSSDKLoader.BDSCoreEventListener listener) {
        mListener = listener;
    }

    @Override
    public int postMessage(BDSMessage message) {
        if (message == null || message.m_messageName == null) {
            return -1;
        }
        final BDSMessage copy = new BDSMessage();
        copy.m_messageName = message.m_messageName;
        copy.m_messageParams = message.m_messageParams == null ? new HashMap<String, BDSParamBase>()
                : new HashMap<String, BDSParamBase>(message.m_messageParams);
        if (message.m_messageData != null) {
            copy.m_messageData = Arrays.copyOf(message.m_messageData, message.m_messageData.length);
            copy.m_dataOffset = copy.m_messageData.length;
        }
        mThread.execute(() -> {
            try {
                handle(copy.m_messageName, copy);
            } catch (Exception e) {
                LogUtil.printVoiceLog(TAG, e);
            }
        });
        return 0;
    }

    /** Runs a task on the core's thread, after the messages posted before it. */
    protected void later(Runnable task) {
        mThread.execute(task);
    }

    /**
     * Reports an event: keyValues are key, value pairs; an Integer becomes an int parameter, any
     * other value a String parameter.
     */
    protected void report(String messageName, byte[] data, Object... keyValues) {
        BDSMessage event = new BDSMessage();
        event.m_messageName = messageName;
        event.m_messageParams = new HashMap<String, BDSParamBase>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            event.m_messageParams.put((String) keyValues[i], value instanceof Integer
                    ? BDSParamBase.intParam((Integer) value)
                    : BDSParamBase.objectParam(String.valueOf(value), "java.lang.String"));
        }
        event.m_messageData = data;
        event.m_dataOffset = data == null ? 0 : data.length;
        BDSSDKLoader.BDSCoreEventListener listener = mListener;
        if (listener != null) {
            listener.receiveCoreEvent(event, this);
        }
    }

    /** The JSON parameters that a manager posts under "params.string" ({} when none). */
    protected static JSONObject params(BDSMessage message) {
        BDSParamBase value = message.m_messageParams.get("params.string");
        return JsonUtil.toJSON(value == null ? null : String.valueOf(value.getValue()));
    }

    /** Called by the native stand-in of WebsocketCallBack.wsCallback. */
    public static void onWebsocket(long handle, int type, BDSHTTPResponse response) {
        CoreStandIn core = sCores.get(handle);
        if (core != null) {
            core.onWebsocketEvent(type, response);
        }
    }

    /**
     * The microphone as MicrophoneServer serves it to a native core: 16 kHz 16-bit mono PCM from
     * the package startPkgIndex, read from the local socket of the given infile ("1" recognition,
     * "2" wake-up).
     */
    protected static final class Microphone {
        public static final int PACKAGE = 1024;

        private final String mInfile;
        private final LocalSocket mSocket = new LocalSocket();
        private final InputStream mIn;

        public Microphone(String infile, JSONObject params, long startPkgIndex) throws IOException {
            mInfile = infile;
            String name = MicrophoneServer.create(infile, AudioFormat.CHANNEL_IN_MONO,
                    params.optInt("audio.source", 1), startPkgIndex,
                    params.optInt("asr.enable-mutiply-speech", 0) == 1);
            mSocket.connect(new LocalSocketAddress(name));
            int type = Integer.parseInt(infile);
            mSocket.getOutputStream().write(new byte[]{(byte) type, 0, 0, 0});
            mIn = mSocket.getInputStream();
        }

        /** Reads the next 32 ms package; false at the end of the stream. */
        public boolean read(byte[] pkg) {
            int n = 0;
            try {
                while (n < pkg.length) {
                    int r = mIn.read(pkg, n, pkg.length - n);
                    if (r < 0) {
                        return false;
                    }
                    n += r;
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        public void close() {
            try {
                mSocket.close();
            } catch (IOException e) {
                // Already closed by the server.
            }
            MicrophoneServer.release(mInfile);
        }
    }
}
