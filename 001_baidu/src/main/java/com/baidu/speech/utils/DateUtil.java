/*
 * Formats the current time as strings in two fixed patterns and logs each result.
 */
package com.baidu.speech.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static final String TAG = DateUtil.class.getSimpleName();

    public static String getTodayDate() {
        Date mDate = new Date();
        // Building a new SimpleDateFormat on each call avoids sharing one instance, which is not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String mTime = sdf.format(mDate);
        LogUtil.d(TAG, "today is " + mTime);
        return mTime;
    }

    public static String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA);
        String mTime = sdf.format(System.currentTimeMillis());
        LogUtil.d(TAG, "getCurrentTime is " + mTime);
        return mTime;
    }

}
