package com.baidu.speech.utils;

import android.content.Context;

import com.baidu.android.common.util.DeviceId;
import com.baidu.speech.SpeechConstant;

/**
 * Identity values the SDK sends to its servers: device id, app, SDK version and platform.
 */
public final class Policy {

    private Policy() {
    }

    public static String uid(Context context) {
        return DeviceId.getDeviceID(context);
    }

    public static String app(Context context) {
        // The app is named by its package name.
        return context.getPackageName();
    }

    public static String ver() {
        // The SDK's own version constant, not the app's version.
        return SpeechConstant.VERSION_NAME;
    }

    public static String pfm(Context context) {
        return Util.pfm(context);
    }
}
