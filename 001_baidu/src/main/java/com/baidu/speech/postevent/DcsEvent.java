/*
 * Carries one queued post event: its message id, the parameter map sent as JSON, an optional data
 * stream and the caller's listener for results.
 */
package com.baidu.speech.postevent;

import com.baidu.speech.IEventListener;

import java.io.InputStream;
import java.util.HashMap;

public class DcsEvent {

    public String messageId;
    public HashMap paramsMap;
    public IEventListener listener;
    public InputStream dataStream;

    public void setParam(String messageId, HashMap paramsMap, InputStream dataStream, IEventListener listener) {
        this.messageId = messageId;
        this.paramsMap = paramsMap;
        this.listener = listener;
        this.dataStream = dataStream;
    }
}
