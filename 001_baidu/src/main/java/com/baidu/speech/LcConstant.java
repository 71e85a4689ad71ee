/*
 * Collects the constants shared by the long-connection code: request and response message type
 * codes, two host and port pairs, timeout and interval values, broadcast action and event name
 * strings, and connection status codes. It has no methods or state, so every value is a
 * compile-time constant that other classes read.
 */
package com.baidu.speech;

public class LcConstant {

    /**
     * Request codes run 0x0010 to 0x0012 and response codes 0x00a0 to 0x00a3, so a message type
     * code alone tells a request from a response.
     */
    public static final int MESSAGE_REQUEST_ACTIVE = 0x0010;

    public static final int MESSAGE_REQUEST_CONTROL = 0x0011;

    public static final int MESSAGE_REQUEST_DATA = 0x0012;

    public static final int MESSAGE_RESPONSE_ACTIVE = 0x00a0;

    public static final int MESSAGE_RESPONSE_CONTROL = 0x00a1;

    public static final int MESSAGE_RESPONSE_DATA = 0x00a2;

    public static final int MESSAGE_RESPONSE_PUSH_DATA = 0x00a3;

    public static final String NAME_SERVER = "服务器";

    public static final String NAME_CLIENT = "客户端";

    public static final String SERVER_HOST_QA = "203.0.113.10";
    public static final int SERVER_PORT_QA = 80;
    public static final String SERVER_HOST = "longconn.example";
    public static final int SERVER_PORT = 443;

    public static final int LC_PID = 0x0303;

    public static final String LC_KEY = "YOUR_LC_KEY";

    // 单位秒
    public static final int SOCKET_READ_TIMEOUT = 8;

    public static final int SOCKET_ACTIVE_TIME = 30;

    public static final int SOCKET_READ_INTERNAL_TIME = 30;

    public static final int SOCKET_DIED_TIME = 38000;

    public static final int DISCONN_NOTIFY_INTERNAL_TIME = 1;

    public static final String ACTION_SOCKET_MESSSAGE = "com.baidu.speech.dcs.connection.socketmessage";

    public static final String ACTION_SOCKET_STATUS = "action_socket_status";

    /**
     * These four strings are event names with an "lc." prefix. Each is distinct, so a receiver can
     * branch on the name alone.
     */
    public static final String LC_DATA = "lc.data";

    public static final String LC_WK_UPDATE = "lc.wk.update";

    public static final String LC_CONTROL_STATUS = "lc.connect.status";

    public static final String LC_CONTROL_ERROR = "lc.error";

    /**
     * Socket-level states are negative (-1, -2, with -3 for error), business states are 0 and 1,
     * and in-progress states are 2 and 3, so every status value is distinct.
     */
    public static final int STATUS_SOCKET_CONNECT = -1;

    public static final int STATUS_SOCKET_DISCONNECT = -2;

    public static final int STATUS_BUSSINESS_CONNECT = 1;

    public static final int STATUS_BUSSINESS_DISCONNECT = 0;

    public static final int STATUS_CONNECTTING = 2;

    public static final int STATUS_DISCONNECTTING = 3;

    public static final int STATUS_ERROR = -3;


}
