package com.baidu.speech.dcs.connection;

import android.content.Context;

/**
 * A frame of the long connection before it is written: its type (16 heartbeat, 17 control) and
 * its text body. A control frame's body is the JSON command itself.
 */
public class SocketMessage {
    /**
     * Zero until setType, which is neither heartbeat nor control.
     */
    private int mType;
    /**
     * Starts empty rather than null, so getMessage answers "" before any set.
     */
    private String mMessage = "";

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * The body is the JSON text as given; the type is not changed here.
     */
    public void setControlMessage(String json, Context context) {
        mMessage = json;
    }
}
