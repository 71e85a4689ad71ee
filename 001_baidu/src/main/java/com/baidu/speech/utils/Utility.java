package com.baidu.speech.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.baidu.speech.SpeechConstant;

import java.io.File;

/**
 * Device, network and permission helpers of the speech SDK. The byte and short converters are in
 * com.baidu.speech.aec.util.Utility.
 */
public final class Utility {

    /**
     * Protocols by number: dec-type of a recognition and ConfigUtil.getNetType() (1 chunked HTTP,
     * 2 network-library websocket, 4 okhttp websocket).
     */
    public enum NetType {
        HTTP("http"),
        CHUNK("chunk"),
        WEBSOCKET("websocket"),
        QUIC("quic"),
        OKHTTP_WEBSOCKET("okhttp_websocket");

        public final String mDescription;

        NetType(String description) {
            mDescription = description;
        }
    }

    private Utility() {
    }

    /**
     * False for null, for a path that does not exist, and for a path that names a file rather than
     * a directory.
     */
    public static boolean checkDirExists(String path) {
        return path != null && new File(path).isDirectory();
    }

    /**
     * Granted when either the calling process or this app holds the permission, so inside an IPC
     * call this is not a check of the caller alone.
     */
    public static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 0 without a connected network, 1 on wifi, else the mobile generation: 2, 3 or 4 (LTE and
     * later).
     */
    public static int getWifiOr2gOr3G(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no network, so the result is 0.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // Any mobile subtype not listed here, including unknown ones, counts as 3.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 4;
            default:
                return 3;
        }
    }

    /** As getWifiOr2gOr3G; 0 without a context (offline collection before initSDK). */
    public static int getNetType(Context context) {
        // The null guard must come first, because getWifiOr2gOr3G calls the context without
        // checking it.
        return context == null ? 0 : getWifiOr2gOr3G(context);
    }

    public static boolean isUsingWifi(Context context) {
        return getWifiOr2gOr3G(context) == 1;
    }

    /**
     * Platform string: OS, OS version, API level and device model, joined by "&".
     */
    public static String generatePlatformString() {
        // For example, Android 11 on API 30 gives "Android&11&30&" followed by the model name.
        return getOS() + "&" + getAndroidOs() + "&" + Build.VERSION.SDK_INT + "&" + Build.MODEL;
    }

    public static String getSdkVersion() {
        return SpeechConstant.VERSION_NAME;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getOS() {
        return "Android";
    }

    public static String getAndroidOs() {
        return Build.VERSION.RELEASE;
    }
}
