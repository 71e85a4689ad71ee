/*
 * Logging contract with info, debug, error and warning methods.
 */
package com.baidu.speech.utils;

public interface IVoiceLog {
    void i(String TAG, String msg);
    void d(String TAG, String msg);
    void e(String TAG, String msg);
    void w(String TAG, String msg);
}
