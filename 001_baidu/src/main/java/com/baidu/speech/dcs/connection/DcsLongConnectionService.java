/*
 * Keeps one process-wide persistent TCP or TLS connection to a configured server, exchanges
 * length-prefixed frames over it, and reports connection status, errors and pushed data to an
 * LcMessageListener through onEvent. startLcService creates the singleton and starts a
 * single-thread check loop (ConnectSocketThread), which opens the socket, queues a type-17 control
 * frame asking for a session, and starts the ReadThread and a 30-second heartbeat. ReadThread
 * parses incoming frames and dispatches session replies (161) and push data (163). On read
 * failures it reports an error and closes the socket, and the check loop then reconnects with a
 * growing backoff. Threads share state through volatile fields, chiefly mSocketConnectStatus,
 * mSetupSocket, mUserDisconnect and the static userLc; mSocketLock guards output-stream creation
 * and writes, input-stream creation and closes. connect and disConnect send user-driven session
 * requests, and onDestroy stops the loops and executors and drops the singleton.
 */
package com.baidu.speech.dcs.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.LcMessageListener;
import com.baidu.speech.net.QuicEngine;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Policy;
import com.baidu.speech.utils.Utility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are reached through the static mLConnectionService singleton. The static methods are
 * the public entry points and act on that instance; while it is null they mostly do nothing or
 * return the sentinels -3 or -1.
 */
public class DcsLongConnectionService {

    private final static String TAG = "DcsLS";
    /**
     * Used as the "cmd" value in connect-failure JSON, matching the cmd 1 sent by connRunnable.
     */
    private final static int CMD_CONNECT = 1;
    private  Context mContext;

    /**
     * A fresh random UUID is stored here each time a connect or disconnect control frame is built.
     * It is echoed as "sn" in every status and error JSON, so a listener can match a reply to its
     * request; because the field is static, all threads see the latest value.
     */
    private static volatile String mConnSn = "";
    /**
     * Counts consecutive failed socket setups. A success resets it to 0, and both loops read it to
     * choose their backoff sleep.
     */
    private volatile int retryTime = 0;

    /**
     * When these keep their initial -1 or empty values, ConnectSocketThread uses the values from
     * Util; any other value replaces the Util value for that setting.
     */
    private static int isSslSocketConfig =-1;
    private static String dcsLCUrlConfig="";
    private static int dcsLCPortConfig=-1;

    public static String getConnSn() {
        return mConnSn;
    }

    /**
     * Transitions in the shown code: 2 is set by the check loop before opening, and -1 once the
     * socket is open. 1 or 0 follows from a 161 reply's cmd. 3 is set by disconnRunnable, by hard
     * read errors and briefly by releaseSocket. -2 follows a release or a failed open.
     */
    private volatile int mSocketConnectStatus = -2; //DCS长连接状态，-2：未初始化，-1：连接建立，0：断开建立，1：业务连接建立 2：Socket连接中 3：业务断开中或传输数据异常断开
    /**
     * Replaced by the check loop on every successful open, and closed by the release paths; other
     * threads read it on each use rather than caching it.
     */
    private volatile Socket mSocket;
    /**
     * Held while wrapping the socket streams, writing a frame and closing the socket, so a close
     * cannot run in the middle of a write.
     */
    private final Object mSocketLock =new Object();
    /**
     * True after disConnect or onDestroy. It stops automatic reconnects and heartbeats, and makes
     * the reader idle except during a disconnect (status 3). onStartCommand and connect clear it.
     */
    private volatile boolean mUserDisconnect;
    private volatile boolean mStopConnectThread = false;
    /**
     * True once the check loop has finished a full setup. Both loops use it to choose between 100
     * ms polling and the backoff sleep. Release paths and connectSocket reset it to false, which
     * makes the check loop try setup again.
     */
    private volatile boolean mSetupSocket = false;
    private volatile boolean mStopReadThread = false;

    private ExecutorService mReadThreadService;
    /**
     * Refreshed by heartbeat replies (type 160) and one-byte frames. A soft read failure only
     * forces a reconnect once 38 s have passed since this time.
     */
    private volatile long mLastActiveTime = 0;
    private LcMessageListener mConnMessageListener;
    /**
     * Limits the lc.error sent by callbackConnErrorMsg to one until a 161 reply clears it. A
     * pending user operation (userLc) bypasses it.
     */
    private volatile boolean mCallbackConnError = false;
    /**
     * Same single-shot rule for errorDataReceived's lc.error, with no userLc bypass; a 161 reply
     * clears it.
     */
    private volatile boolean mCallbackConnDisError = false;
    /**
     * Static flag that is true from an accepted connect or disConnect call until that request
     * resolves. While it is true, further connect or disConnect calls are rejected with err_no 5,
     * and error JSON carries mUserRequestId instead of mRequestId.
     */
    private static volatile boolean userLc = false;
    /**
     * Request id of the current user operation. It is copied into the 161 reply JSON and reset to
     * "0" once the reply or a cmd-0 send failure is handled.
     */
    private volatile String mUserRequestId = "0";
    private static volatile String mRequestId = "0";
    /**
     * A reused error template. initConnError fills it, and errorDataReceived overwrites its fields
     * in place before each callback.
     */
    private JSONObject mConnErrorJson = null;
    private volatile boolean isConnectFirstResponse = true;
    private int isUploadAecWpeAud = 0;
    private int isUploadAecAud = 0;

    /**
     * Each of these executors is created lazily with a single thread; resetLongConnStatus shuts
     * them down. Because mConnectSocketThreadService is created only once, an instance runs at
     * most one check loop.
     */
    private ExecutorService mConnectSocketThreadService; //检查连接
    private ScheduledExecutorService activeThreadService; //发送心跳
    private ScheduledExecutorService micDetectThreadService;
    private ExecutorService connectThreadService; //建立业务连接、连接Socket 建立后的状态回调的单线程池
    private ExecutorService releaseThreadService;  //销毁Socket的单线程池

    /**
     * Set by startLcService and cleared by resetLongConnStatus. The static API and the callback
     * helpers reach the listener through it.
     */
    private static volatile DcsLongConnectionService mLConnectionService;

    /**
     * Same as the three-argument form, with user request id "0".
     */
    public static synchronized void startLcService(Context context, LcMessageListener messageListener) {
        startLcService(context, messageListener, "0");
    }

    /**
     * Synchronized on the class, so concurrent starts cannot create two instances. Later calls
     * reuse the instance and only refresh its request id, context and listener; a null context
     * logs and returns, leaving any existing instance untouched.
     */
    public static synchronized void startLcService(Context context, LcMessageListener messageListener, String userRequestId) {
        if (context == null) {
            LogUtil.e(TAG, "context==null，长链接启动失败！");
            return;
        }
        LogUtil.i(TAG, "userRequestId=" + userRequestId);
        if (mLConnectionService == null) {
            mLConnectionService = new DcsLongConnectionService();
        }
        mLConnectionService.mUserRequestId = userRequestId;
        mLConnectionService.onStartCommand(context, messageListener);
    }

    /**
     * Clears the stop flags so the loops may run again, then calls connectSocket only when no
     * session is up (status other than 1). A restart during a live session therefore only swaps
     * the context and the listener.
     */
    public void onStartCommand(Context ctx, LcMessageListener connMessageListener) {
        LogUtil.i(TAG, "onStartCommand(Intent intent, int flags, int startId); ctx = " + ctx);
        mContext = ctx;
        mUserDisconnect = false;
        mConnMessageListener = connMessageListener;
        mStopReadThread = false;
        mStopConnectThread = false;
        // Refreshes sn and time in the error template before any error can be sent.
        initConnError();
        if (mSocketConnectStatus != 1) {
            connectSocket();
        }
    }

    /**
     * The JSONObject is created once and then updated in place. errorDataReceived later overwrites
     * time, err_msg, err_no, sn and userRequestId, so "cmd" -1 is the only field that keeps the
     * value set here.
     */
    private void initConnError() {
        if (null == mConnErrorJson) {
            mConnErrorJson = new JSONObject();
        }
        try {
            mConnErrorJson.put("cmd", -1);
            mConnErrorJson.put("err_msg", "Socket close, readMessage failed!");
            mConnErrorJson.put("err_no", -200);
            mConnErrorJson.put("sn", mConnSn);
            mConnErrorJson.put("userRequestId", mRequestId);
            mConnErrorJson.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so two callers cannot both create the executor. The first call starts the check
     * loop; every call clears mSetupSocket, which the running loop takes on its next pass as a
     * request to set up again.
     */
    public synchronized void connectSocket() {
        if (mConnectSocketThreadService == null) {
            mConnectSocketThreadService = Executors.newSingleThreadExecutor();
            mConnectSocketThreadService.execute(new ConnectSocketThread());
        }
        mSetupSocket = false;
        LogUtil.i(TAG, "connectSocket 17333");
    }

    /**
     * Runs until mStopConnectThread is set. Each pass attempts setup only when the user has not
     * disconnected, setup is not already done and no open is in progress (status 2), then sleeps.
     */
    class ConnectSocketThread implements Runnable {


        @Override
        public void run() {
            Thread.currentThread().setName("sdk_dcsl_status_check");
            LogUtil.i(TAG, "ConnectSocketThread run");
            while (!mStopConnectThread) {
                if (!mUserDisconnect && !mSetupSocket && mSocketConnectStatus != 2) {
                    try {
                        LogUtil.i(TAG, "ConnectSocketThread run, mSocketConnectStatus=" + mSocketConnectStatus);
                        // Status -1 means a socket is already open and waiting for its session
                        // reply. In that case the open is skipped, and the pass only makes sure
                        // the reader and heartbeat exist.
                        if (mSocketConnectStatus != 2 && mSocketConnectStatus != -1) {
                            mSocketConnectStatus = 2;
                            LogUtil.d(TAG, "ConnectSocketThread");
                            // Precedence is the Util value first, then any non-default static
                            // override.
                            int isOnline = Util.isDcsLCSSlSocket();
                            String SERVER_HOST = Util.getDcsLCUrl();
                            int SERVER_PORT = Util.getDcsLCPort();
                            if(isSslSocketConfig != -1) {
                                isOnline = isSslSocketConfig;
                                LogUtil.i(TAG, "isSslSocketConfig:" + isSslSocketConfig);
                            }
                            if(dcsLCPortConfig != -1) {
                                SERVER_PORT = dcsLCPortConfig;
                                LogUtil.i(TAG, "dcsLCPortConfig:" + dcsLCPortConfig);
                            }
                            if(!TextUtils.isEmpty(dcsLCUrlConfig)) {
                                SERVER_HOST = dcsLCUrlConfig;
                                LogUtil.i(TAG, "dcsLCUrlConfig:" + dcsLCUrlConfig);
                            }

                            String dnsResult = "";
                            // A DNS lookup through QuicEngine is done only when
                            // Utility.getWifiOr2gOr3G returns non-zero. An empty result, or no
                            // lookup, falls back to connecting by host name.
                            if (Utility.getWifiOr2gOr3G(mContext) != 0) {
                                dnsResult = QuicEngine.getInstance().getDnsResult(SERVER_HOST);
                                LogUtil.i(TAG, "dnsResult:" + dnsResult);
                            } else {
                                LogUtil.i(TAG, "noDnsResult:" + dnsResult);
                            }

                            String CONNECT_URL = TextUtils.isEmpty(dnsResult) ? SERVER_HOST : dnsResult;

                            LogUtil.i(TAG, "isOnline = " + isOnline + ", SERVER_HOST = " + SERVER_HOST + ", SERVER_PORT = " + SERVER_PORT + ", CONNECT_URL = " + CONNECT_URL);
                            // For TLS, a plain socket is opened to the resolved address and TLS is
                            // layered over it with SERVER_HOST as the peer name. The handshake is
                            // therefore made for the host name even when CONNECT_URL is an IP
                            // address; autoClose true makes closing the TLS socket close the plain
                            // one too.
                            if (isOnline == 1) {
                                SocketFactory sf = getSslSocketFactory();

                                Socket plainSocket = new Socket(CONNECT_URL, SERVER_PORT);
                                SSLSocket socket = (SSLSocket) ((SSLSocketFactory) sf).createSocket(plainSocket, SERVER_HOST, SERVER_PORT, true);
                                // With an 8000 ms read timeout, a blocking read in ReadThread ends
                                // with SocketTimeoutException, which the reader handles as a soft
                                // failure.
                                socket.setSoTimeout(8000);
                                socket.setEnabledProtocols(new String[]{"TLSv1.2"});
                                socket.startHandshake();
                                // SSLSocket does not check host names itself, so the platform
                                // default verifier checks the session certificate against
                                // SERVER_HOST. On a mismatch the socket is closed and the thrown
                                // exception lands in the catch below as a failed attempt.
                                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(SERVER_HOST, socket.getSession())) {
                                    socket.close();
                                    throw new SSLPeerUnverifiedException("Hostname not verified: " + SERVER_HOST);
                                }
                                if(mSocket != null) {
                                    synchronized (mSocketLock) {
                                        mSocket = socket;
                                    }
                                }else {
                                    mSocket = socket;
                                }
                            } else {
                                Socket socket = new Socket(CONNECT_URL, SERVER_PORT);
                                socket.setSoTimeout(8000);
                                if(mSocket != null) {
                                    synchronized (mSocketLock) {
                                        mSocket = socket;
                                    }
                                }else {
                                    mSocket = socket;
                                }

                            }
                            LogUtil.i(TAG, "Socket连接成功。。。。。。");
                            // Marks the socket open but the session unconfirmed. The cmd 1 request
                            // goes through the single connectThreadService, so it is ordered
                            // against any disconnRunnable queued there.
                            mSocketConnectStatus = -1;
                            if (connectThreadService == null) {
                                connectThreadService = Executors.newSingleThreadExecutor();
                            }
                            connectThreadService.execute(connRunnable);
                        }
                        // The reader and heartbeat are created once per instance; later reconnects
                        // reuse them, because both read mSocket fresh on every use.
                        if (mReadThreadService == null) {
                            LogUtil.i(TAG, "mReadThread == null");
                            mReadThreadService = Executors.newSingleThreadExecutor();
                            mReadThreadService.execute(new ReadThread());
                        }
                        if (activeThreadService == null) {
                            mLastActiveTime = System.currentTimeMillis();
                            activeThreadService = Executors.newSingleThreadScheduledExecutor();
                            // First heartbeat after 3 s, then every 30 s. mLastActiveTime is
                            // seeded just before, so the 38 s staleness check has a starting
                            // point.
                            activeThreadService.scheduleAtFixedRate(activeRunnable, 3000, 30000, TimeUnit.MILLISECONDS);
                        }

                        // Marks a complete setup, which switches both loops to 100 ms polling and
                        // restarts the backoff from 500 ms.
                        mSetupSocket = true;
                            retryTime = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                            retryTime++;
                        mSocketConnectStatus = -2;
                        String reponse = "{\"cmd\":" + CMD_CONNECT + ",\"err_msg\":\"长连接建立失败!\",\"err_no\":104,\"sn\":\"" + mConnSn
                                + "\",\"userRequestId\":\"" + mRequestId + "\", \"time\":\"" + System.currentTimeMillis() + "\"}";
                        LogUtil.e(TAG, "LC_CONTROL_ERROR onEvent callback1.");
                        if (mConnMessageListener != null) {
                            // Clearing userLc ends a pending user connect, so the next connect
                            // call is accepted instead of rejected with err_no 5.
                            if (userLc) {
                                userLc = false;
                            }
                            callbackConnErrorMsg(reponse);
                        }
                        LogUtil.i(TAG, reponse);
                        releaseSocket(false);
                        mSetupSocket = false;
                    }
                }
                // Backoff by retryTime: 0 or 1 waits 500 ms, 2 waits 1000 ms, 3 to 12 waits a
                // random 1 to 10 s, and beyond 12 waits 30 s. Example: after the fourth straight
                // failure retryTime is 4, nextInt(10)+1 yields 1 to 10, so the wait is 1000 to
                // 10000 ms.
                try {
                    if (!mSetupSocket) {
                        LogUtil.i(TAG, "connect retry time:" + retryTime + " mSetupSocket:" + mSetupSocket);
                        int internal = 500;
                        if (retryTime <= 1) {
                            internal = 500;
                        } else if (retryTime == 2) {
                            internal = 1000;
                        } else if (retryTime <= 12) {
                            int randomTime = (new Random()).nextInt(10) + 1;
                            internal = randomTime * 1000;
                        } else {
                            internal = 30000;
                        }

                        LogUtil.i(TAG, "connect internal:" + internal);
                        Thread.sleep(internal);
                    } else {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * 创建TLS连接工厂，使用系统默认的证书校验
     */
    private SocketFactory getSslSocketFactory() {
        // init(null, null, null) uses the default key managers, trust managers and random source.
        // If a TLS context cannot be built, the method falls back to
        // SSLSocketFactory.getDefault().
        SocketFactory retFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            retFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG,"cant create tls socketFactory");
        }

        if(retFactory == null) {
            retFactory = SSLSocketFactory.getDefault();
        }

        return retFactory;
    }

    /**
     * Asks the server to open a session (cmd 1). The answer comes back as a type-161 frame handled
     * by dispatchLcMessage; a failed write is reported by sendMessage as err_no 102.
     */
    private Runnable connRunnable = new Runnable() {  //连接
        public void run() {
            isConnectFirstResponse = true;
            // The new sn is stored before the request is built, so the request, its reply and any
            // error all carry the same value.
            mConnSn = UUID.randomUUID().toString();
            SocketMessage message = new SocketMessage();
            message.setType(17);
            JSONObject object = new JSONObject();
            try {
                object.put("cmd", 1);
                object.put("sn", mConnSn);
                object.put("app", Policy.app(mContext));
                object.put("ver", Policy.ver());
                object.put("pfm", Policy.pfm(mContext));
                object.put("cuid", Util.getCuid());
                object.put("bdcuid", Policy.uid(mContext));
                object.put("pam", Util.getDcsLCPam());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.setControlMessage(object.toString(), mContext);
            try {
                sendMessage(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same payload as connRunnable but with cmd 0. Status 3 is set first so ReadThread keeps
     * reading even though mUserDisconnect is already true, and can receive the server's cmd-0
     * reply.
     */
    private Runnable disconnRunnable = new Runnable() {
        public void run() {
            mSocketConnectStatus = 3;
            mConnSn = UUID.randomUUID().toString();
            SocketMessage message = new SocketMessage();
            message.setType(17);
            JSONObject object = new JSONObject();
            try {
                object.put("cmd", 0);
                object.put("sn", mConnSn);
                object.put("app", Policy.app(mContext));
                object.put("ver", Policy.ver());
                object.put("pfm", Policy.pfm(mContext));
                object.put("cuid", Util.getCuid());
                object.put("bdcuid", Policy.uid(mContext));
                object.put("pam", Util.getDcsLCPam());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.setControlMessage(object.toString(), mContext);
            try {
                sendMessage(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends a type-16 frame with an empty body, and sends nothing while the user has disconnected.
     * If the write fails, sendMessage's non-control branch asks the check loop to reconnect.
     */
    private Runnable activeRunnable = new Runnable() {
        public void run() {
            LogUtil.i(TAG, "activeRunnable" + mUserDisconnect);
            if (mUserDisconnect) {
                return;
            }

            SocketMessage message = new SocketMessage();
            message.setType(16);
            message.setMessage("");
            try {
                sendMessage(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Frame layout: a 4-byte prefix holding 1 + body length, then a 1-byte type, then the body.
     * Example: a heartbeat has an empty body, so length is 5, the prefix encodes 1 and 5 bytes go
     * out. On success the method returns inside the lock; a closed socket or any write error falls
     * through to the failure handling below.
     */
    private void sendMessage(SocketMessage message) throws RemoteException {
        byte[] body = null;
        if (message.getType() == 16) {
            body = new byte[0];
        } else {
            // String.getBytes without an argument uses the platform default charset.
            body = message.getMessage().getBytes();
        }
        byte[] data = null;
        int type = message.getType();
        int length = 1 + 4 + body.length;

        byte[] datas = null;
        if (data != null && data.length > 0) {
            datas = new byte[length + data.length];
        } else {
            datas = new byte[length];
        }
        // The prefix excludes its own 4 bytes, so it counts the type byte plus the body; parseV
        // relies on this when it reads dataLen - 1 body bytes.
        byte[] len = Util.intToByteArray(length - 4);
        System.arraycopy(len, 0, datas, 0, 4);
        byte[] typeBytes = new byte[]{(byte) type};
        System.arraycopy(typeBytes, 0, datas, 4, typeBytes.length);
        // Copies exactly the body bytes; length - 5 equals body.length, so the frame is
        // prefix(4) + type(1) + body.
        System.arraycopy(body, 0, datas, 5, length - 5);
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, datas, length, datas.length - length);
        }
            // isSocketClose also reports true when no network is active, so a write is not
            // attempted while offline.
            if (!isSocketClose() && mSocket != null) {
                synchronized(mSocketLock) {
                    try {
                        // A new DataOutputStream wraps the socket stream on each call; nothing is
                        // buffered between calls, and flush pushes the whole frame out.
                        DataOutputStream uploadStream = new DataOutputStream(mSocket.getOutputStream());
                        LogUtil.d(TAG, "uploadStream == null, createStream succ");
                        LogUtil.i(TAG, "发送消息：!!!" + Arrays.toString(datas) + ", length=" + (length - 4) + ", type=" + type + ", gzipParams=" + message.getMessage());
                        uploadStream.write(datas);
                        uploadStream.flush();
                        return;
                    } catch (IOException e) {
                        LogUtil.e(TAG, "363");
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        // A failed control frame sets the status to -2 without closing the socket, then reports. A
        // failed cmd 0 is treated as a completed disconnect: status 0, an err_no 0
        // lc.connect.status sent directly, and mCallbackConnError set so later connect errors stay
        // quiet. A failed cmd 1 gets status 0 and err_no 102 through the single-shot callback;
        // without a listener the status stays -2.
        if (message.getType() == 17) {
            releaseSocket(true);
            String reponse = "{\"cmd\":" + CMD_CONNECT + ",\"err_msg\":\"业务连接建立失败\",\"err_no\":102,\"sn\":\"" + mConnSn
                    + "\",\"userRequestId\":\"" + mRequestId + "\",\"time\":\"" + System.currentTimeMillis() + "\"}";
            String connMessage = message.getMessage();
            JSONObject conMsg = null;
            int cmd = 1;
            try {
                conMsg = new JSONObject(connMessage);
                // optInt gives 0 when "cmd" is absent; if the body does not parse, cmd keeps its
                // initial 1 and is handled as a failed connect.
                cmd = conMsg.optInt("cmd");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (cmd == 0) {
                reponse = "{\"cmd\":0,\"err_msg\":\"业务连接已经断开\",\"err_no\":0,\"sn\":\"" + mConnSn
                        + "\",\"userRequestId\":\"" + mUserRequestId + "\",\"time\":\"" + System.currentTimeMillis() + "\"}";
            }
            if (userLc) {
                userLc = false;
            }
            if (mConnMessageListener != null) {
                if (cmd == 0) {
                    mCallbackConnError = true;
                    mSocketConnectStatus = 0;
                    mUserRequestId = "0";
                    mConnMessageListener.onEvent("lc.connect.status", reponse, new byte[0], 0, 0, "0");
                } else {
                    mSocketConnectStatus = 0;
                    callbackConnErrorMsg(reponse);
                }
            }
        } else {
            // A failed heartbeat or other non-control frame only asks the check loop to set up
            // again, unless the user has disconnected.
            if (!mUserDisconnect) {
                LogUtil.i(TAG, "debug 588");
                connectSocket();
            }
        }
        LogUtil.e(TAG, "发送消息失败！socket关闭.");
    }

    /**
     * The single long-lived reader. It blocks on the socket, parses one frame per pass, and turns
     * read failures into error callbacks and reconnects.
     */
    class ReadThread implements Runnable {
        private String response = "";

        public ReadThread() {
        }

        public void run() {
            while (!mStopReadThread) {
                // Reads while connected by choice, or during a disconnect (status 3) so the
                // server's reply can still arrive.
                if (!mUserDisconnect || mSocketConnectStatus == 3) {
                    LogUtil.i(TAG, "debug 5301");
                    long currentTime = System.currentTimeMillis();
                    boolean connRetry = false;
                    boolean reconnectSocket = false;
                    if (mSocket == null) {
                        LogUtil.w(TAG, "ReadThread run 554 ");
                        if (!mUserDisconnect) {
                            connectSocket();
                        }
                    } else {
                        LogUtil.i(TAG, "debug 5302");
                        try {
                            // A closed socket or lost network sets status -2, unless an open is in
                            // progress or awaiting its reply, and sends a -200 error through the
                            // single-shot callback. It then either requests a reconnect or ends a
                            // pending user operation.
                            if (isSocketClose()) {
                                if (mSocketConnectStatus != 2 && mSocketConnectStatus != -1) {
                                    mSocketConnectStatus = -2;
                                }
                                LogUtil.i(TAG, "ReadThread run, mSocketConnectStatus=" + mSocketConnectStatus);
                                errorDataReceived(-200, "Socket close, readMessage failed!");
                                if (!mUserDisconnect) {
                                    connectSocket();
                                } else {
                                    userLc = false;
                                }
                            } else {
                                DataInputStream downloadStream=null;
                                synchronized(mSocketLock) {
                                    // Only stream creation holds the lock; the blocking reads
                                    // below run outside it, so sendMessage can write while this
                                    // thread waits for data.
                                    downloadStream = new DataInputStream(mSocket.getInputStream());
                                }
                                LogUtil.i(TAG, "debug 5304");
                                // Incoming frame: a 4-byte length L covering the type and body, 1
                                // type byte, L - 1 body bytes, then data_len extra bytes when the
                                // JSON body names them.
                                int dataLen = parseLength(downloadStream);
                                LogUtil.i(TAG, "ReadThread readData dataLen : " + dataLen);
                                // Accepts lengths 1 to 1048575. Anything else sends -201, closes
                                // the socket and waits 100 ms; the continue skips the backoff, and
                                // the next pass sees the closed socket and reconnects.
                                if (dataLen >= 1024 * 1024 || dataLen < 1) {
                                    errorDataReceived(-201, "Socket close, readMessage failed!");
                                    releaseSocket(false);
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        LogUtil.e(TAG, "ReadThread InterruptedException1!");
                                    }
                                    continue;
                                }
                                int responseType = parseType(downloadStream);
                                LogUtil.i(TAG, "readData dataType : " + responseType);
                                // Only types 160 to 163 are accepted; any other type closes the
                                // socket just as a bad length does.
                                if (responseType < 160 || responseType > 163) {
                                    errorDataReceived(-201, "Socket close, readMessage failed!");
                                    releaseSocket(false);
                                    continue;
                                }
                                // parseV returns "" for a one-byte frame and refreshes
                                // mLastActiveTime itself.
                                response = parseV(downloadStream, dataLen);
                                LogUtil.i(TAG, "response: " + response);
                                // A heartbeat reply only refreshes the activity time; its body has
                                // already been consumed.
                                if (responseType == 160) {
                                    LogUtil.i(TAG, "MESSAGE_RESPONSE_ACTIVE");
                                    mLastActiveTime = System.currentTimeMillis();
                                } else {
                                    // The trailing data is read before deciding whether to
                                    // dispatch, so the stream stays aligned on the next frame even
                                    // when the message is dropped.
                                    byte[] data = parseData(response, downloadStream);
                                    JSONObject responseJson = new JSONObject(response);
                                    int innerPush = responseJson.optInt("is_inner_push");
                                    String messageid = responseJson.optString("msg_id");
                                    int dataLenInner = responseJson.optInt("data_len");
                                    responseJson.optInt("stop_sample", -1);
                                    responseJson.optInt("cmd", 0);
                                    // Every message is dispatched except type 163 with a non-zero
                                    // is_inner_push. Type 162 also reaches dispatchLcMessage,
                                    // which acts only on 161 and 163.
                                    if (innerPush == 0 || responseType != 163) {
                                        if (data != null && data.length > 0) {
                                            // Trailing bytes are decoded with the default charset
                                            // and attached to the JSON as "third_data".
                                            String responseThirdData = new String(data);
                                            responseJson.put("third_data", responseThirdData);
                                            LogUtil.i(TAG, "readData responseThirdData : " + responseThirdData);
                                        } else {
                                            LogUtil.i(TAG, "no thirdData");
                                        }
                                        dispatchLcMessage(responseType, responseJson.toString(), data, dataLenInner, messageid);
                                    }
                                }
                            }
                        }catch (SSLProtocolException e) {
                            LogUtil.e(TAG, "SSLProtocolException ");
                            connRetry = true;
                            reconnectSocket = true;
                            mSocketConnectStatus = 3;
                        }catch (EOFException e) {
                            LogUtil.e(TAG, "EOFException");
                            connRetry = true;
                            reconnectSocket = true;
                            mSocketConnectStatus = 3;
                        }catch (java.lang.OutOfMemoryError error) {
                            LogUtil.e(TAG,"长连接读数据失败(OutOfMemoryError)!");
                            error.printStackTrace();
                            connRetry = true;
                            reconnectSocket = true;
                            mSocketConnectStatus = 3;
                        }catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            connRetry = true;
                            reconnectSocket = true;
                            mSocketConnectStatus = 3;
                        }catch (SocketTimeoutException e) {
                            android.util.Log.i(TAG,"[ReadThread]SocketTimeoutException");
                            connRetry = true;
                        } catch (Exception e) {
                            LogUtil.e(TAG, "debug 692");
                            e.printStackTrace();
                            connRetry = true;
                        }
                        if (connRetry) {
                            currentTime = System.currentTimeMillis();
                            // Example: with heartbeats every 30 s and an 8 s read timeout, if the
                            // last reply came at t = 0, a timeout at t = 40 s gives 40000 >= 38000
                            // and drops the socket. A timeout at t = 20 s just keeps reading.
                            if (reconnectSocket || (mLastActiveTime != 0 && currentTime - mLastActiveTime >= 38 * 1000)) {
                                LogUtil.i(TAG, "mSocketConnectStatus=" + mSocketConnectStatus);
                                // Status 3 is set by the hard-error catches and by
                                // disconnRunnable. It is reported as a completed disconnect (cmd
                                // 0, err_no 0) directly to the listener; soft failures in any
                                // other state report err_no 103 through the single-shot callback.
                                if (mSocketConnectStatus == 3) {
                                    mSocketConnectStatus = 0;
                                    mCallbackConnError = true;
                                    if (mConnMessageListener != null) {
                                        response = "{\"cmd\":0, \"err_msg\":\"业务连接已经断开!\",\"err_no\":0,\"sn\":\"" + mConnSn
                                                + "\",\"userRequestId\":\"" + (userLc ? mUserRequestId : mRequestId) + "\",\"time\":\"" + System.currentTimeMillis() + "\"}";
                                        mConnMessageListener.onEvent("lc.connect.status", response, new byte[0], 0, 0, "0");
                                    }
                                } else {
                                    mSocketConnectStatus = 0;
                                    response = "{\"cmd\":" + CMD_CONNECT + ", \"err_msg\":\"业务连接建立失败!\",\"err_no\":103,\"sn\":\"" + mConnSn
                                            + "\",\"userRequestId\":\"" + (userLc ? mUserRequestId : mRequestId) + "\",\"time\":\"" + System.currentTimeMillis() + "\"}";
                                    callbackConnErrorMsg(response);
                                }
                                try {
                                    // Also sends the -200 error, which goes out only once until a
                                    // 161 reply clears mCallbackConnDisError.
                                    errorDataReceived(-200, "ReadThread, Socket close, connect retry!");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (userLc) {
                                    userLc = false;
                                }
                                LogUtil.i(TAG, "debug 695,time=" + (currentTime - mLastActiveTime));
                                // Closes the socket, which sets status -2 and mSetupSocket false,
                                // then wakes the check loop unless the user has disconnected.
                                releaseSocket(false);
                                if (!mUserDisconnect) {
                                    connectSocket();
                                }
                            }
                        }
                    }
                }
                // Uses the same retryTime schedule as ConnectSocketThread while setup is pending.
                // Once set up, the reader pauses 100 ms between frames.
                try {
                    if (!mSetupSocket) {
                        LogUtil.i(TAG, "read retry time:" + retryTime + " mSetupSocket:" + mSetupSocket);
                        int internal = 500;
                        if (retryTime <= 1) {
                            internal = 500;
                        } else if (retryTime == 2) {
                            internal = 1000;
                        } else if (retryTime <= 12) {
                            int randomTime = (new Random()).nextInt(10) + 1;
                            internal = randomTime * 1000;
                        } else {
                            internal = 30000;
                        }
                        LogUtil.i(TAG, "read internal:" + internal);
                        Thread.sleep(internal);
                    } else {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "ReadThread InterruptedException!");
                }
            }
        }
    }

    /**
     * 读取4字节长度
     */
    private int parseLength(DataInputStream stream) throws IOException {
        // readFully blocks until all 4 bytes arrive, or throws EOFException, which the reader
        // treats as a hard failure.
        byte[] lenArray = new byte[4];
        stream.readFully(lenArray, 0, 4);
        return Util.byteArrayToInt(lenArray);
    }

    /**
     * 读取1字节类型
     */
    private int parseType(DataInputStream stream) throws IOException {
        // The mask maps the signed byte to 0..255, so types above 127 compare correctly. Example:
        // byte 0xA0 reads as -96, and masking gives 160.
        return stream.readByte() & 0xFF;
    }

    /**
     * 读取n字节body
     */
    private String parseV(DataInputStream stream, int dataLen) throws IOException {
        // dataLen already counts the type byte read by parseType, so the body is dataLen - 1
        // bytes. Example: dataLen 11 reads 10 body bytes. A length of 1 means an empty body and
        // counts as activity.
        LogUtil.d(TAG, "parseV dataLen = " + dataLen);
        if (dataLen > 1 && dataLen < 1024 * 1024) {
            LogUtil.i(TAG, "readData dataLen : " + dataLen);
            int readCount = 0;
            byte[] sdkDataBuf = new byte[dataLen-1];
            while (readCount < dataLen-1) {
                // Loops because read may return fewer bytes than requested; the end of the stream
                // ends the connection as EOF.
                int read = stream.read(sdkDataBuf, readCount, dataLen-1 - readCount);
                if (read < 0) {
                    throw new EOFException();
                }
                readCount     += read;
            }
            // Decoded with the platform default charset.
            return new String(sdkDataBuf);
        } else if (dataLen == 1) {
            mLastActiveTime = System.currentTimeMillis();
            LogUtil.i(TAG, "mLastActiveTime=" + mLastActiveTime);
        }
        return "";
    }

    /**
     * 读取data数据
     */
    private byte[] parseData(String response, DataInputStream stream) throws IOException {
        // data_len comes from the JSON body; an empty or unparsable body leaves it 0, and nothing
        // more is read. A body with err_no 2014 sends -202 and closes the socket.
        LogUtil.d(TAG, "parseData reponse = " + response);
        JSONObject reponseObject = null;
        int dataLen = 0;
        if (!TextUtils.isEmpty(response)) {
            try {
                reponseObject = new JSONObject(response);
                dataLen = reponseObject.optInt("data_len");
                int errNo = reponseObject.optInt("err_no");
                if (errNo == 2014) {
                    errorDataReceived(-202, "Socket close, readMessage failed!");
                    releaseSocket(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        byte[] data = null;
        // Sizes outside 1 to 1048575 return an empty array without reading from the stream.
        if (dataLen > 0 && dataLen < 1024 * 1024) {
            LogUtil.i(TAG, "readData data_len : " + dataLen);
            int readCount = 0;
            data = new byte[dataLen];
            while (readCount < dataLen) {
                int read = stream.read(data, readCount, dataLen - readCount);
                if (read < 0) {
                    throw new EOFException();
                }
                readCount += read;
            }
        } else {
            data = new byte[0];
        }
        return data;
    }

    /**
     * Turns a parsed frame into listener events. The JSON and data arrive already read, and the
     * method has effects only for types 163 and 161.
     */
    private void dispatchLcMessage(int messageType, String response, byte[] data, int dataLen, String messageid) throws JSONException {
        LogUtil.d(TAG, "dispatchLcMessage");
        // Push data: a negative data_len sends the JSON text with no bytes; otherwise the raw
        // bytes and their length go out with empty text. A missing data_len reads as 0 and takes
        // the bytes path.
        if (messageType == 163) {
            LogUtil.d(TAG, "dispatchLcMessage MESSAGE_RESPONSE_PUSH_DATA");
            if (mConnMessageListener != null) {
                if (dataLen < 0) {
                    mConnMessageListener.onEvent("lc.data", response, new byte[0], 0, 0, messageid);
                } else {
                    mConnMessageListener.onEvent("lc.data", "", data, 0, dataLen, messageid);
                }
            }
        } else if (messageType == 161) {
            JSONObject responseObject = new JSONObject(response);
            responseObject.put("userRequestId", mUserRequestId);
            int cmd = responseObject.optInt("cmd");
            if (cmd == 1 && mLConnectionService != null && mLConnectionService.mUserDisconnect) {
                responseObject.put("cmd", 0);
                cmd = responseObject.optInt("cmd");
            }
            mCallbackConnError = false;
            mCallbackConnDisError = false;
            // cmd 0 sets status 0. An err_no of 0 or more (a missing one reads as -1) also closes
            // the socket. Then userLc and the request id are cleared and the reply is forwarded.
            // Any other cmd marks the session established (status 1).
            if (cmd == 0) {
                mSocketConnectStatus = 0;
                int errorNo = responseObject.optInt("err_no", -1);
                if (errorNo >= 0) {
                    releaseSocket(false);
                }
                if (userLc) {
                    userLc = false;
                }
                mUserRequestId = "0";
                if (mConnMessageListener != null) {
                    mConnMessageListener.onEvent("lc.connect.status", responseObject.toString(), new byte[0], 0, 0, "0");
                    LogUtil.i(TAG, "cmd=0, connMessageListener != null");
                } else {
                    LogUtil.i(TAG, "cmd=0, connMessageListener == null");
                }
            } else {
                mSocketConnectStatus = 1;
                if (userLc) {
                    userLc = false;
                }
                mUserRequestId = "0";
                if (mConnMessageListener != null) {
                    mConnMessageListener.onEvent("lc.connect.status", responseObject.toString(), new byte[0], 0, 0, "0");
                    LogUtil.i(TAG, "cmd=1, connMessageListener != null");
                } else {
                    LogUtil.i(TAG, "cmd=1, connMessageListener == null");
                }
            }
        }
    }

    /**
     * Refreshes the shared error template with the current time, sn and request id, then sends it
     * through the single-shot disconnect-error callback.
     */
    private void errorDataReceived(int errorNo, String errMsg) throws JSONException {
        mConnErrorJson.put("time", System.currentTimeMillis());
        mConnErrorJson.put("err_msg", errMsg);
        mConnErrorJson.put("err_no", errorNo);
        mConnErrorJson.put("sn", mConnSn);
        mConnErrorJson.put("userRequestId", userLc ? mUserRequestId : mRequestId);
        callbackConnDisErrorMsg(mConnErrorJson.toString());
    }

    /**
     * Sends lc.error when a user operation is pending, or when no connection error has been sent
     * since the last 161 reply. The flag is set only once a listener has actually received the
     * error.
     */
    private void callbackConnErrorMsg(String response) {
        LogUtil.i(TAG, "callbackDisConnMsg, response=" + response + ", mUserDisconnect=" + mUserDisconnect + ", callbackDisConn=" + mCallbackConnError);
        if ((userLc || !mCallbackConnError)) {
            if (mLConnectionService != null && mLConnectionService.mConnMessageListener != null) {
                mLConnectionService.mConnMessageListener.onEvent("lc.error", response, new byte[0], 0, 0, "0");
                if (!mCallbackConnError) {
                    mCallbackConnError = true;
                }
            }
        }
    }

    /**
     * Sends lc.error at most once until a 161 reply clears mCallbackConnDisError; unlike
     * callbackConnErrorMsg, a pending user operation does not bypass this.
     */
    private void callbackConnDisErrorMsg(String response) {
        LogUtil.i(TAG, "callbackConnDisErrorMsg, response=" + response + ", mUserDisconnect=" + mUserDisconnect + ", callbackConnDisError=" + mCallbackConnDisError);
        if (!mCallbackConnDisError) {
            if (mLConnectionService != null && mLConnectionService.mConnMessageListener != null) {
                mLConnectionService.mConnMessageListener.onEvent("lc.error", response, new byte[0], 0, 0, "0");
                if (!mCallbackConnDisError) {
                    mCallbackConnDisError = true;
                }
            }
        }
    }

    /**
     * False when there is no context, no active network, or the active network is not connected.
     */
    private boolean isNetworkAvailable() {
        if (mContext == null) {
            return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    LogUtil.i(TAG, "NetworkInfo.State.CONNECTED");
                    return true;
                }
            }
        }
        LogUtil.i(TAG, "NetworkInfo.State.CONNECTED false");
        return false;
    }

    /**
     * True when mSocket is null, the socket is closed, or isNetworkAvailable is false.
     */
    private boolean isSocketClose() {
        try {
            if (mSocket != null) {
                synchronized(mSocketLock) {
                    if (!mSocket.isClosed() && isNetworkAvailable()) {
                        LogUtil.i(TAG, "debug 708");
                        return false;
                    }
                }
            } else {
                LogUtil.i(TAG, "debug 743");
            }
            LogUtil.i(TAG, "debug 711");
            return true;
        } catch (Exception se) {
            LogUtil.e(TAG, "debug 713");
            return false;
        }
    }

    /**
     * The close work wrapped as a Callable, so releaseSocket() can run it on releaseThreadService
     * and bound the wait. It always ends with status -2 and mSetupSocket false, returning 0.
     */
    class ReleaseSocketThread implements Callable<Integer> {
        @Override
        public Integer call() throws Exception {
            if (mSocket != null) {
                synchronized(mSocketLock) {
                    try {
                        if (!mSocket.isClosed()) {
                            LogUtil.i(TAG, "Socket close");
                            mSocket.close();
                        }
                        LogUtil.i(TAG, "Socket断开连接。。。。。。");
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            // A second close is attempted after an IOException; its own failure is
                            // only logged.
                            mSocket.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        LogUtil.e(TAG, "debug 734");
                    }
                }
            } else {
                LogUtil.i(TAG, "debug 736");
            }
            mSocketConnectStatus = -2;
            mSetupSocket = false;
            return 0;
        }
    }

    /**
     * Same close-and-reset as ReleaseSocketThread, but run inline on the calling thread.
     * Read-failure paths use it through releaseSocket(false).
     */
    private void releaseSocketThread() {
        if (mSocket != null) {
            synchronized(mSocketLock) {
                try {
                    if (!mSocket.isClosed()) {
                        mSocket.close();
                    }
                    LogUtil.i(TAG, "Socket断开连接。。。。。。");
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        mSocket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    LogUtil.e(TAG, "debug 734");
                }
            }
        } else {
            LogUtil.i(TAG, "debug 736");
        }
        mSocketConnectStatus = -2;
        mSetupSocket = false;
    }

    /**
     * shutdownNow interrupts the loops, which exit because onDestroy set the stop flags first. The
     * socket is then closed with a bounded wait, and the singleton is cleared so the next
     * startLcService builds a fresh instance with new executors.
     */
    private void resetLongConnStatus() {
        if (mConnectSocketThreadService != null) {
            if (!mConnectSocketThreadService.isShutdown()) {
                mConnectSocketThreadService.shutdownNow();
            }
        }
        if (activeThreadService != null) {
            if (!activeThreadService.isShutdown()) {
                activeThreadService.shutdownNow();
            }
        }
        if (micDetectThreadService != null) {
            if (!micDetectThreadService.isShutdown()) {
                micDetectThreadService.shutdownNow();
                micDetectThreadService = null;
            }
        }
        if (mReadThreadService != null) {
            if (!mReadThreadService.isShutdown()) {
                mReadThreadService.shutdownNow();
            }
        }
        if (connectThreadService != null) {
            if (!connectThreadService.isShutdown()) {
                connectThreadService.shutdownNow();
                connectThreadService = null;
            }
        }
        releaseSocket();
        if (releaseThreadService != null) {
            if (!releaseThreadService.isShutdown()) {
                releaseThreadService.shutdownNow();
                releaseThreadService = null;
            }
        }
        mLConnectionService = null;
    }

    /**
     * Synchronized on the instance. With true, only the status is reset to -2 and the socket stays
     * open; with false, the socket is closed inline, which also clears mSetupSocket.
     */
    private synchronized void releaseSocket(boolean changeStatusOnly) {
        mSocketConnectStatus = 3;
        Log.d(TAG, "releaseSocket changeStatusOnly = " +changeStatusOnly);
        if (changeStatusOnly) {
            mSocketConnectStatus = -2;
        } else {
            releaseSocketThread();
        }
    }

    /**
     * Runs the close on releaseThreadService and waits at most 500 ms, so teardown does not hang
     * if the close is blocked on mSocketLock by a writer. A timeout or failure is logged and
     * ignored.
     */
    private synchronized void releaseSocket() {
        android.util.Log.i(TAG, "[releaseSocket]start...");
        if (releaseThreadService == null) {
            releaseThreadService = Executors.newSingleThreadExecutor();
        }
        Future<Integer> integerFuture = releaseThreadService.submit(new ReleaseSocketThread());
        try {
            int ret = integerFuture.get(500, TimeUnit.MILLISECONDS);
            android.util.Log.i(TAG, "[releaseSocket]ret:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        android.util.Log.i(TAG, "[releaseSocket]end");
    }

    /**
     * Rejected with err_no 5 while a user operation is pending, a session is up (1), an open is in
     * progress (2), or a socket awaits its reply (-1) without a user disconnect. Otherwise it sets
     * userLc, clears mUserDisconnect and wakes the check loop; the cmd 1 request goes out from
     * connRunnable once the loop opens a socket.
     */
    public static void connect(String userRequestId) {
        LogUtil.i(TAG, "connectSocket");
        if (userLc || (isConnected() == 1 || (mLConnectionService != null && mLConnectionService.mSocketConnectStatus == 2) || (mLConnectionService != null && mLConnectionService.mSocketConnectStatus == -1 && !mLConnectionService.mUserDisconnect))) {
            String reponse = "{\"cmd\":" + CMD_CONNECT + ", \"err_msg\":\"非法操作(connect)!\",\"err_no\":5,\"sn\":\"" + mConnSn
                    + "\",\"userRequestId\":\"" + userRequestId + "\",\"time\":\"" + System.currentTimeMillis() + "\"}";
            if (mLConnectionService != null && mLConnectionService.mConnMessageListener != null) {
                mLConnectionService.mConnMessageListener.onEvent("lc.error", reponse, new byte[0], 0, 0, "0");
                LogUtil.i(TAG, "connect, reponse=" + reponse);
            }
            return;
        }
        userLc = true;
        LogUtil.i(TAG, "userRequestId=" + userRequestId);
        if (mLConnectionService != null) {
            mLConnectionService.mUserRequestId = userRequestId;
            mLConnectionService.mUserDisconnect = false;
            LogUtil.i(TAG, "connect, mUserDisconnect=" + mLConnectionService.mUserDisconnect);
            mLConnectionService.connectSocket();
        }
    }

    /**
     * Rejected with err_no 5 while a user operation is pending, or when already disconnected
     * (status 0); the second case still sets mUserDisconnect so automatic reconnects stop.
     * Otherwise it queues disconnRunnable on connectThreadService, behind any pending connect
     * request.
     */
    public static void disConnect(String userRequestId) {
        LogUtil.i(TAG, "disConnectSocket");
        if (userLc) {
            String response = "{\"cmd\":0, \"err_msg\":\"非法操作(disConnect)！\",\"err_no\":5,\"sn\":\"" + mConnSn
                    + "\",\"userRequestId\":\"" + userRequestId + "\",\"time\":\"" + System.currentTimeMillis() + "\"}";
            if (mLConnectionService != null && mLConnectionService.mConnMessageListener != null) {
                mLConnectionService.mConnMessageListener.onEvent("lc.error", response, new byte[0], 0, 0, "0");
                LogUtil.i(TAG, "disConnectSocket, response=" + response);
            }
            return;
        }
        if (isDisConnected() == 1) {
            if (mLConnectionService != null) {
                mLConnectionService.mUserDisconnect = true;
            }
            String response = "{\"cmd\":0, \"err_msg\":\"非法操作(disConnect)！\",\"err_no\":5,\"sn\":\"" + mConnSn
                    + "\",\"userRequestId\":\"" + userRequestId + "\",\"time\":\"" + System.currentTimeMillis() + "\"}";
            if (mLConnectionService != null && mLConnectionService.mConnMessageListener != null) {
                mLConnectionService.mConnMessageListener.onEvent("lc.error", response, new byte[0], 0, 0, "0");
                LogUtil.i(TAG, "disConnectSocket, response=" + response);
            }
            return;
        }
        userLc = true;
        LogUtil.i(TAG, "userRequestId=" + userRequestId);
        if (mLConnectionService != null) {
            mLConnectionService.mUserRequestId = userRequestId;
            mLConnectionService.mUserDisconnect = true;
            LogUtil.i(TAG, "disConnect, mUserDisconnect=" + mLConnectionService.mUserDisconnect);
            if (mLConnectionService.connectThreadService == null) {
                mLConnectionService.connectThreadService = Executors.newSingleThreadExecutor();
            }
            mLConnectionService.connectThreadService.execute(mLConnectionService.disconnRunnable);
        }
    }

    /**
     * Returns the raw status code, or -3 when no instance exists.
     */
    public static int getConnectStatus() {
        if (mLConnectionService == null) {
            return -3;
        }
        return mLConnectionService.mSocketConnectStatus;
    }

    /**
     * 1 when a session is established, 0 otherwise, and -1 when no instance exists.
     */
    public static int isConnected() {
        if (mLConnectionService == null) {
            return -1;
        }
        LogUtil.i(TAG, "isConnected" + (mLConnectionService.mSocketConnectStatus == 1));
        return mLConnectionService.mSocketConnectStatus == 1 ? 1 : 0;
    }

    public static int isDisConnected() {
        if (mLConnectionService == null) {
            return -1;
        }
        LogUtil.i(TAG, "isDisConnected" + (mLConnectionService.mSocketConnectStatus == 0));
        return mLConnectionService.mSocketConnectStatus == 0 ? 1 : 0;
    }

    /**
     * Replaces the listener on the live instance; ignored when no instance exists.
     */
    public static void addConnMessageListener(LcMessageListener connMessageListener) {
        LogUtil.i(TAG, "addMessageListener");
        if (mLConnectionService != null) {
            mLConnectionService.mConnMessageListener = connMessageListener;
        }
    }

    /**
     * The stop and disconnect flags are set before resetLongConnStatus, so loops woken by the
     * interrupt see them and exit instead of reconnecting.
     */
    public static synchronized void onDestroy() {
        LogUtil.i(TAG, "onDestroy()");
        if (mLConnectionService != null) {
            mLConnectionService.mStopReadThread = true;
            mLConnectionService.mStopConnectThread = true;
            mLConnectionService.mUserDisconnect = true;
            mLConnectionService.resetLongConnStatus();
        }
    }

    /**
     * Pairs a listener with a request time and an operation type, LC_OPERATE_CONNECT or
     * LC_OPERATE_DISCONNECT.
     */
    public static class LcRequest {
        public static final int LC_OPERATE_CONNECT = 0;
        public static final int LC_OPERATE_DISCONNECT = 1;

        public LcMessageListener connMessageListener;
        public long lcRequestTime;
        public int lcOperateType;

        LcRequest(LcMessageListener messageListener, long requestTime, int operateType) {
            this.connMessageListener = messageListener;
            this.lcRequestTime = requestTime;
            this.lcOperateType = operateType;
        }
    }

    /**
     * True for any existing path, whether it is a file or a directory.
     */
    private static boolean checkDirExists(String destDirName) {
        File dir = new File(destDirName);
        if (dir.exists()) {
            return true;
        }
        return false;
    }
}
