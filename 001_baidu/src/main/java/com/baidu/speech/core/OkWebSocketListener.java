/*
 * Bridges an OkHttp WebSocket to a native handle. Each socket event becomes a BDSHTTPResponse,
 * reported through WebsocketCallBack.wsCallback with a QuicEngine event type. The handle and
 * status must be set before the socket opens. While the running flag is false, open, message and
 * close events cancel the socket instead of reporting. On open, a LongSpeechHeartBeat is started
 * that calls back ping() with a header-only WSAudioData frame, and an incoming frame of type 244
 * counts as the pong. Once a failure or close has been reported the handle is zeroed, so any later
 * report carries 0.
 */
package com.baidu.speech.core;

import com.baidu.speech.net.LongSpeechHeartBeat;
import com.baidu.speech.net.QuicEngine;
import com.baidu.speech.utils.LogUtil;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * OkHttp WebSocket 回调，同时负责心跳 ping/pong
 */
public class OkWebSocketListener extends WebSocketListener implements LongSpeechHeartBeat.PingControl {
    private static final String TAG = OkWebSocketListener.class.getName();
    /**
     * If more pings than this are sent with no pong in between, ping() reports a failure.
     */
    private static final int PING_TIMEOUT_MAX_COUNT = 5;
    /**
     * Counts pings sent since the last pong; socketConnect and pong() reset it.
     */
    private int pingConnectTimeout = 0;
    private long pingStartTime = 0;
    /**
     * Stays true until a frame of type 255 arrives; onClosed uses it to choose how a 1005 close is
     * reported.
     */
    private boolean wsIsErrorClose = true;
    private boolean wsIsRuning = false;
    private String curSn;

    /**
     * Handle that every report goes to; it is zeroed once a failure or close has been reported.
     */
    private long mNativeObject = 0;

    /**
     * Only the running flag decides whether events are reported or the socket is cancelled; sn
     * appears only in log lines.
     */
    public void renewStatus(boolean runing, String sn) {
        wsIsRuning = runing;
        curSn = sn;
    }

    private LongSpeechHeartBeat wsHeartBeat = null;
    private WebSocket mWebSocket;


    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        LogUtil.d(TAG, "webSocket onOpen sn:" + curSn + ", running: " + wsIsRuning);
        if (wsIsRuning) {
            // The heartbeat starts before mWebSocket is stored, so a ping that fires in that gap
            // sends nothing but still counts toward the timeout.
            socketConnect();
            mWebSocket = webSocket;
            WebsocketCallBack.wsCallback(mNativeObject, QuicEngine.WEBSOCKETOPEN, null);
        } else {
            if (webSocket != null) {
                webSocket.cancel();
            }
        }

    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Byte 7 holds the data type in the frame layout of WSAudioData; a frame shorter than 8
        // bytes gets type -1 and is forwarded like the others.
        int dataType = (bytes != null && bytes.size() > 7) ? bytes.getByte(7) & 0xff : -1;
        LogUtil.i(TAG, "WebSocket readDownData  url: dataType " + dataType);
        if (wsIsRuning) {
            BDSHTTPResponse bsd = new BDSHTTPResponse();
            if (bytes != null) {
                // A type-255 frame marks the session as ended normally, so a later 1005 close is
                // reported as WEBSOCKETCLOSE.
                if ((dataType == 255)) {
                    wsIsErrorClose = false;
                }
                if (bytes.size() > 0) {
                    // A 244 frame resets the ping counter and is still forwarded below like any
                    // other frame.
                    if (dataType == 244) {
                        pong();
                    }
                    LogUtil.d(TAG, "readDownData  dataType : " + dataType + ",url=" + curSn);
                } else {
                    LogUtil.d(TAG, "readDownData  bsd.m_response_data null");
                }
                LogUtil.d(TAG, "readData dataType : " + dataType);
                // Every non-null frame, an empty one included, is forwarded with status 200 as a
                // copy made by toByteArray.
                bsd.m_http_status = 200;
                bsd.m_response_data = bytes.toByteArray();
                bsd.m_request_status = 0;
                WebsocketCallBack.wsCallback(mNativeObject, QuicEngine.WEBSOCKETMESSAGE,
                        bsd);
            } else {
                // A null payload is reported as failure 2100, and the handle is then zeroed.
                LogUtil.e(TAG, "onMessage : not ltv");
                bsd.m_http_status = 2100;
                bsd.m_response_data = null;
                bsd.m_request_status = 0;
                WebsocketCallBack.wsCallback(mNativeObject, QuicEngine.WEBSOCKETFAILURE,
                        bsd);
                mNativeObject = 0;
            }
        } else {
            if (webSocket != null) {
                webSocket.cancel();
            }
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response okresponse) {
        LogUtil.e(TAG, t, "webSocket onFailure, sn:" + curSn);
        try {
            // Failure 2005 is reported whether or not the running flag is set; an exception from
            // the callback is only logged.
            BDSHTTPResponse bsd = new BDSHTTPResponse();
            bsd.m_http_status = 2005;
            bsd.m_response_data = null;
            bsd.m_request_status = 0;
            WebsocketCallBack.wsCallback(mNativeObject, QuicEngine.WEBSOCKETFAILURE, bsd);
            mNativeObject = 0;
        } catch (Exception e) {
            LogUtil.d(TAG, "e: " + e.toString());
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        LogUtil.i(TAG, "closing " + code + ": " + reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        LogUtil.i(TAG, "webSocket onClosed code:" + code + ", reason:"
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
                // Example: a 1005 close with no type-255 frame seen gives WEBSOCKETCLOSERROR and
                // clears the flag; after a 255 frame it gives WEBSOCKETCLOSE.
                if (wsIsErrorClose) {
                    wsIsErrorClose = false;
                    type = QuicEngine.WEBSOCKETCLOSERROR;
                } else {
                    type = QuicEngine.WEBSOCKETCLOSE;
                }
            }
            WebsocketCallBack.wsCallback(mNativeObject, type, bsd);
            mNativeObject = 0;
            // Stops the heartbeat after the close is reported, so no more pings run on this
            // listener.
            closeConnected();
        } else {
            if (webSocket != null) {
                webSocket.cancel();
            }
        }
    }

    @Override
    public void ping(byte[] pingdata) {
        if (mWebSocket != null) {
            // The ping frame goes out before the timeout check, so it is sent even on the call
            // that reports failure.
            mWebSocket.send(ByteString.of(pingdata));
        }

        // 连续多次未收到 pong，按连接异常上报
        if (pingConnectTimeout > PING_TIMEOUT_MAX_COUNT) {
            // Trace: the counter is 0 after open, and pings 1 to 6 raise it to 6. The 7th ping
            // with no pong sees 6 > 5 and reports failure 2000 with request status 2. The counter
            // is not reset here, so each later ping without a pong takes this branch again.
            Thread.currentThread().setName("sdk_maker_ws");
            BDSHTTPResponse response = new BDSHTTPResponse();
            response.m_request_status = 2;
            response.m_http_status = 2000;
            WebsocketCallBack.wsCallback(mNativeObject, QuicEngine.WEBSOCKETFAILURE,
                    response);
            mNativeObject = 0;
        } else {
            pingConnectTimeout++;
        }
        // Marks when the latest ping went out; pong() logs the time elapsed since then.
        pingStartTime = System.currentTimeMillis();
    }

    @Override
    public void pong() {
        LogUtil.d(TAG, "webSocket to pong, pingConnectTimeout="
                + pingConnectTimeout + ",sn=" + curSn);
        pingConnectTimeout = 0;
        if (pingConnectTimeout < 0) {
            pingConnectTimeout = 0;
        }
        long pingTime = System.currentTimeMillis() - pingStartTime;
        LogUtil.d(TAG, "pingtime response : " + pingTime);
    }

    private void socketConnect() {
        LogUtil.i(TAG, "socket Connect SpeechBeat");
        pingConnectTimeout = 0;
        // The heartbeat payload is an 8-byte, header-only frame of type 9.
        WSAudioData audioData = new WSAudioData(9, new byte[0], true);
        // The heartbeat object is reused across opens; its interval, payload and control are set
        // again each time before init.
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
     * Call it before the socket opens so the open callback reaches the native object.
     */
    public void setNativeObject(long mNativeObject) {
        this.mNativeObject = mNativeObject;
    }
}
