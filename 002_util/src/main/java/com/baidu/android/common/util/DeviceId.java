package com.baidu.android.common.util;

import android.content.Context;
import android.provider.Settings;

import com.baidu.android.common.security.MD5Util;

/**
 * The device id: the upper-case MD5 of the device's ANDROID_ID.
 */
public final class DeviceId {

    private DeviceId() {
    }

    public static String getDeviceID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a null id into "null", and getBytes uses the platform's default
        // charset, UTF-8 on Android.
        return MD5Util.toMd5(String.valueOf(androidId).getBytes(), true);
    }
}
