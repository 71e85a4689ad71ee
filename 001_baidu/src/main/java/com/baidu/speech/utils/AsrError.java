package com.baidu.speech.utils;

import com.baidu.speech.asr.ErrorCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Descriptions of the SDK's sub error codes; the error class of a code is code / 1000. A code
 * without a description reads "错误:" + code.
 */
public class AsrError extends ErrorCode {

    private static final Map<Integer, String> DESCRIPTIONS = new HashMap<Integer, String>();

    static {
        // code / 1000 gives the class: 3001 is class 3, 10012 class 10, 100013 class 100.
        DESCRIPTIONS.put(3001, "Recorder open failed: no record permission.");
        DESCRIPTIONS.put(3101, "Recognition ended without a result.");
        DESCRIPTIONS.put(10012, "Offline recognition ended without a result.");
        DESCRIPTIONS.put(100013, "User cancel.");
    }

    /**
     * Declared after the static block, so it is created once the descriptions are in place.
     */
    private static final AsrError INSTANCE = new AsrError();

    @Override
    public String getDesc(int code) {
        // Answers null for a code not in the table.
        return DESCRIPTIONS.get(code);
    }

    public static String getDescFromCode(int code) {
        return INSTANCE.getMessage(code);
    }
}
