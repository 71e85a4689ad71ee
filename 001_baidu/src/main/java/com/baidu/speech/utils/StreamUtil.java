/*
 * Wraps a string's bytes in an in-memory input stream and returns null for a null or empty string.
 */
package com.baidu.speech.utils;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StreamUtil {

    public static final String TAG = StreamUtil.class.getSimpleName();


    /**
     * 将字符串转成InputStream
     */
    public static InputStream getInputStream(String event) {

        if ( TextUtils.isEmpty(event) ) {
            return null;
        }

        InputStream inputStream = null;
        try {
            // Uses the platform default charset, so non-ASCII text may encode differently on
            // different devices.
            inputStream = new ByteArrayInputStream(event.getBytes() );

        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputStream;
    }

}
