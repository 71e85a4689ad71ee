/*
 * Maps network error codes to the SDK's ASR error codes and reads the internal error code from a
 * turbonet UrlRequestException through reflection, without referring to that class at compile
 * time. The loaded Class is cached in a static field shared by instanceOf and
 * getInternalErrorCode.
 */
package com.baidu.speech.net;

import com.baidu.speech.utils.LogUtil;

import java.lang.reflect.Method;

public final class NetError {
    public static final int ERR_TIMED_OUT = -7;
    public static final int ERR_CONNECTION_CLOSED = -100;
    public static final int ERR_CONNECTION_RESET = -101;
    public static final int ERR_NAME_NOT_RESOLVED = -105; // domain ip
    public static final int ERR_INTERNET_DISCONNECTED = -106;
    public static final int ERR_ADDRESS_UNREACHABLE = -109;
    public static final int ERR_CONNECTION_TIMED_OUT = -118;

    private static Class sUrlRequestErrorClazz = null;

    /**
     * Only ERR_NAME_NOT_RESOLVED (-105) maps to 5004; every other code, including 0, maps to 2100.
     */
    public static int netErrorToAsrError(int error) {
        switch (error) {
            case ERR_NAME_NOT_RESOLVED:
                return 5004;
            default:
                return 2100;
        }
    }

    /**
     * Returns 0 when the object is not a UrlRequestException, including null or when that class
     * cannot be loaded, or when the reflective call throws; otherwise returns the value of
     * getCronetInternalErrorCode.
     */
    public static int getInternalErrorCode(Object urlRequestException) {
        int errorCode = 0;
        if (!instanceOf(urlRequestException)) {
            return errorCode;
        }

        try {
            Method method = null;
            if (sUrlRequestErrorClazz == null) {
                sUrlRequestErrorClazz = Class.forName("com.baidu.turbonet.net.UrlRequestException");
                method = sUrlRequestErrorClazz.getDeclaredMethod("getCronetInternalErrorCode");
                return (int) method.invoke(urlRequestException);
            } else {
                method = sUrlRequestErrorClazz.getDeclaredMethod("getCronetInternalErrorCode");
                return (int) method.invoke(urlRequestException);
            }
        } catch (Exception e) {
            LogUtil.printVoiceLog("NetError",e);
        }
        return errorCode;
    }

    /**
     * Loads and caches the class on first use; if loading fails the field stays null, so later
     * calls try the lookup again.
     */
    private static boolean instanceOf(Object urlRequestException) {
        if (sUrlRequestErrorClazz == null) {
            try {
                sUrlRequestErrorClazz = Class.forName("com.baidu.turbonet.net.UrlRequestException");
                return sUrlRequestErrorClazz.isInstance(urlRequestException);
            } catch (ClassNotFoundException e) {
                LogUtil.printVoiceLog("NetError",e);
                return false;
            }
        }
        return sUrlRequestErrorClazz.isInstance(urlRequestException);
    }

    /**
     * The private constructor keeps this holder of static members from being instantiated.
     */
    private NetError() {
    }
}
