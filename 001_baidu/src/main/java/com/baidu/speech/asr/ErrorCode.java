/*
 * Constants for recognizer results: 0 for success and 1001–1005 for recording failures, plus
 * lookups that map a code to text.
 */
package com.baidu.speech.asr;

/**
 * 业务错误码
 */
public class ErrorCode {
    // 全0返回码，请勿修改语义。
    public static final int RECOGNIZER_OK = 0;
    /**
     * 录音设备异常
     */
    public static final int RECORDING_EXCEPTION = 1001;
    /**
     * 没有录音权限
     */
    public static final int RECORDING_NO_PERMISSION = 1002;
    /**
     * 录音中断
     */
    public static final int RECORDING_INTERRUPT = 1003;
    /**
     * 录音设备打开失败
     */
    public static final int RECORDING_OPEN_FAIL = 1004;
    /**
     * 录音文件打开失败
     */
    public static final int RECORDING_FILE_OPEN_FAIL = 1005;

    public String getDesc(int code) {
        return "";
    }


    /**
     * Returns the text from getDesc when it is not null, and otherwise a message built from the
     * numeric code.
     */
    public String getMessage(int code) {
        String msg = getDesc(code);
        if (msg != null) {
            return msg;
        }
        return "错误:" + code;
    }
}
