package com.baidu.speech.core;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** A command to, or an event from, a native core: a name, typed parameters and optional data. */
public class BDSMessage {
    public String m_messageName;
    public HashMap<String, BDSParamBase> m_messageParams;
    public byte[] m_messageData;
    /** How many bytes of m_messageData are filled. */
    public int m_dataOffset;

    /** The parameters as a JSON object of their values, for logging. */
    public String getJsonParamsString() {
        JSONObject json = new JSONObject();
        if (m_messageParams != null) {
            for (Map.Entry<String, BDSParamBase> entry : m_messageParams.entrySet()) {
                try {
                    // A null value is omitted, because put with null removes the key in org.json.
                    json.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().getValue());
                } catch (Exception e) {
                    // A value JSON cannot hold is left out of the log line.
                }
            }
        }
        // With no params this is "{}".
        return json.toString();
    }
}
