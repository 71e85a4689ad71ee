/*
 * Bridges a Turbonet WebSocket to a native handle in the same way as the OkHttp listener, with its
 * own ping/pong heartbeat. Each event becomes a BDSHTTPResponse reported through
 * WebsocketCallBack.wsCallback. It differs in ways that matter when changing either class. A frame
 * shorter than 8 bytes is reported as a failure. Errors and ping timeouts are reported only while
 * running, and errors are also recorded with AnalysisInterceptor. onClosed leaves the heartbeat
 * running, so only closeConnected stops it. Ping timing is kept only when DEBUG logging is on for
 * TAG.
 */
package com.baidu.speech.core;

import android.util.Log;

import com.baidu.speech.net.LongSpeechHeartBeat;
import com.baidu.speech.net.QuicEngine;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.analysis.AnalysisInterceptor;
import com.baidu.turbonet.net.WebSocket;

import java.io.UnsupportedEncodingException;

/**
 * Turbonet WebSocket 回调，同时负责心跳 ping/pong
 */
public class TurbonetWebSocketListener extends WebSocket.Callback implements LongSpeechHeartBeat.PingControl {
    private static final String TAG = TurbonetWebSocketListener.class.getName();

    private LongSpeechHeartBeat wsHeartBeat = null;
    /**
     * Counts pings sent since the last pong; it is reset on open and on each pong.
     */
    private int pingConnectTimeout = 0;
    private static final int PING_TIMEOUT_MAX_COUNT = 5;
    private long pingStartTime = 0;
    /**
     * Stays true until a type-255 frame arrives; it decides whether a 1005 close is reported as an
     * error.
     */
    private boolean wsIsErrorClose = true;
    private boolean wsIsRuning = false;
    private String curSn;
    /**
     * Handle that every report goes to; it is zeroed after a failure or close report.
     */
    private long mNativeObject = 0;
    private WebSocket mWebSocket;
    /**
     * Must be called with true before the socket opens, or every event only cancels the socket.
     */
    public void renewStatus(boolean runing, String sn) {
        wsIsRuning = runing;
        curSn = sn;
    }

    public void onOpen(WebSocket webSocket, String selectedSubprotocol, String extensions) {
        LogUtil.d(TAG, "webSocket onOpen sn:" + curSn + ",wsIsRuning:" + wsIsRuning);
        if (wsIsRuning) {
            // The heartbeat starts before mWebSocket is stored, so a ping in that gap is counted
            // but not sent.
            socketConnect();
            mWebSocket = webSocket;
            WebsocketCallBack.wsCallback(mNativeObject, QuicEngine.WEBSOCKETOPEN, null);
        } else {
            if (webSocket != null) {
                webSocket.cancel();
            }
        }
    }

    public void onMessage(WebSocket webSocket, byte[] bytes) {
        // Byte 7 is the WSAudioData type byte; -1 marks a frame too short to have one.
        int dataType = (bytes != null && bytes.length > 7) ? bytes[7] & 0xff : -1;
        LogUtil.d(TAG,
                "readDownData  sn:" + curSn + ",dataType " + dataType + ",wsIsRuning:" + wsIsRuning);
        if (wsIsRuning) {
            BDSHTTPResponse bsd = new BDSHTTPResponse();
            // A frame shorter than 8 bytes has no type byte and goes to the failure path below,
            // unlike in the OkHttp listener.
            if (bytes != null && bytes.length > 7) {
                if ((dataType == 255)) {
                    wsIsErrorClose = false;
                }
                // A 244 frame resets the ping counter and is still forwarded below.
                if (dataType == 244) {
                    pong();
                }
                String wsString = null;
                try {
                    // The UTF-8 text is built only for the log line; the raw bytes are what get
                    // forwarded.
                    wsString = new String(bytes, "UTF-8");
                    LogUtil.d(
                            TAG,
                            "readDownData  dataType : " + dataType + "data.length:"
                                    + bytes.length + ",wsString:" + wsString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                bsd.m_http_status = 200;
                // The received array is handed on as is, without a copy.
                bsd.m_response_data = bytes;
                bsd.m_request_status = 0;
                WebsocketCallBack.wsCallback(mNativeObject, QuicEngine.WEBSOCKETMESSAGE,
                        bsd);
            } else {
                LogUtil.e(TAG, "onMessage : not ltv");
                bsd.m_http_status = 2100;
                bsd.m_response_data = null;
                bsd.m_request_status = 0;
                WebsocketCallBack.wsCallback(mNativeObject, QuicEngine.WEBSOCKETFAILURE,
                        bsd);
                mNativeObject = 0;
            }
        } else {
            LogUtil.d(TAG, "WebSocket readDownData error");
            if (webSocket != null) {
                webSocket.cancel();
            }
        }
    }

    public void onError(WebSocket webSocket, String message) {
        // After the running flag is cleared, errors are dropped with no report and no cancel.
        if (wsIsRuning) {
            LogUtil.d(TAG, "webSocket onError:" + message + ",sn:" + curSn);
            BDSHTTPResponse bsd = new BDSHTTPResponse();
            bsd.m_http_status = 2005;
            bsd.m_response_data = null;
            bsd.m_request_status = 0;
            WebsocketCallBack.wsCallback(mNativeObject, QuicEngine.WEBSOCKETFAILURE, bsd);
            mNativeObject = 0;
            // The error text is also recorded for analysis, after the failure report.
            AnalysisInterceptor.getInstance().setTurbonetError(message);
        }
    }

    public void onClosed(WebSocket webSocket, boolean wasClean, int code, String reason) {
        LogUtil.i(TAG, "webSocket onClosed code:" + code + ", was_clean:" + wasClean + ", reason:"
                + reason + ", sn:" + curSn);
        if (wsIsRuning) {
            // This default covers 1006 and every other code except 1005.
            int type = QuicEngine.WEBSOCKETFAILURE;
            BDSHTTPResponse bsd = new BDSHTTPResponse();
            bsd.m_http_status = 2100;
            bsd.m_response_data = null;
            bsd.m_request_status = 0;
            if (code == 1006) {
                type = QuicEngine.WEBSOCKETFAILURE;
            } else if (code == 1005) {
                LogUtil.d(TAG, "webSocket isErrorClose:" + wsIsErrorClose);
                // Example: a 1005 close before any type-255 frame gives WEBSOCKETCLOSERROR and
                // clears the flag; after such a frame it gives WEBSOCKETCLOSE.
                if (wsIsErrorClose) {
                    wsIsErrorClose = false;
                    type = QuicEngine.WEBSOCKETCLOSERROR;
                } else {
                    type = QuicEngine.WEBSOCKETCLOSE;
                }
            }
            WebsocketCallBack.wsCallback(mNativeObject, type, bsd);
            // The heartbeat keeps running here; only closeConnected stops it.
            mNativeObject = 0;
        } else {
            if (webSocket != null) {
                webSocket.cancel();
            }
        }
    }

    @Override
    public void ping(byte[] pingdata) {
        LogUtil.d(TAG, "webSocket to ping, pingConnectTimeout="
                + pingConnectTimeout + ",sn=" + curSn);
        if (mWebSocket != null) {
            // The ping is sent before the timeout check, so it goes out even on the call that
            // reports failure.
            mWebSocket.sendByteArray(pingdata);
        }
        // 连续多次未收到 pong，按连接异常上报
        if (pingConnectTimeout > PING_TIMEOUT_MAX_COUNT) {
            // Trace: the counter is 0 after open, and pings 1 to 6 raise it to 6. The 7th ping
            // with no pong sees 6 > 5. With the running flag off nothing is reported, and the
            // counter stays above the limit.
            LogUtil.d(TAG, "webSocket to ping  over PING_TIMEOUT_MAX_COUNT");
            if (wsIsRuning) {
                Thread.currentThread().setName("sdk_maker_ws");
                BDSHTTPResponse response = new BDSHTTPResponse();
                response.m_request_status = 2;
                response.m_http_status = 2000;
                WebsocketCallBack.wsCallback(mNativeObject, QuicEngine.WEBSOCKETFAILURE,
                        response);
                mNativeObject = 0;
            }
        } else {
            pingConnectTimeout++;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            // Set only when DEBUG logging is enabled for TAG, the same condition under which
            // pong() reads it.
            pingStartTime = System.currentTimeMillis();
        }

    }

    @Override
    public void pong() {
        LogUtil.d(TAG, "webSocket to pong, pingConnectTimeout="
                + pingConnectTimeout + ",sn=" + curSn);
        pingConnectTimeout = 0;
        if (pingConnectTimeout < 0) {
            pingConnectTimeout = 0;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            long pingTime = System.currentTimeMillis() - pingStartTime;
            LogUtil.d(TAG, "pingtime response : " + pingTime);
        }

    }

    private void socketConnect() {
        LogUtil.i(TAG, "socket Connect SpeechBeat");
        pingConnectTimeout = 0;
        // The heartbeat payload is an 8-byte, header-only frame of type 9.
        WSAudioData audioData = new WSAudioData(9, new byte[0], true);
        if (wsHeartBeat == null) {
            wsHeartBeat = new LongSpeechHeartBeat();
        }
        wsHeartBeat.setPingInterval(1 * 1000);
        wsHeartBeat.setPing(audioData.mData);
        wsHeartBeat.setNativePingControl(this);
        wsHeartBeat.init();

    }

    public void closeConnected() {
        // Zeroing the handle first means nothing more is reported after this call.
        mNativeObject = 0;
        if (wsHeartBeat != null) {
            wsHeartBeat.destroyHeartBeat();
            wsHeartBeat = null;
        }
    }

    /**
     * Must run before onOpen so the open callback reaches the native object.
     */
    public void setNativeObject(long mNativeObject) {
        this.mNativeObject = mNativeObject;
    }
}
