/*
 * Helpers for the TTS layer: they locate the SDK folder under the app's external files directory,
 * check that text fits a 1024-byte GBK limit, and turn strings into zero-terminated byte arrays.
 */
package com.baidu.tts;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * 工具接口
 */
public abstract class TtsFileUtils {

    public TtsFileUtils() {
        super();
    }

    /**
     * 注意，TTS sdk 使用 "bds-tts" 这个文件夹。
     */
    public static String getTtsDirectory() {
        Context context = TtsGlobalContext.getInstance().getContext();
        // With no global context the result is an empty string; otherwise the path ends with a
        // separator.
        if (context != null) {
            return context.getExternalFilesDir(null).getPath() + File.separator + "bds-tts" + File.separator;
        }
        return "";
    }

    /**
     * GBK 编码，最多1024个字节
     */
    public static TtsErrorEnum validateText(String text) {
        if (TextUtils.isEmpty(text)) {
            return TtsErrorEnum.TEXT_IS_EMPTY;
        }
        try {
            // Length counts GBK bytes, not characters: a Chinese character takes two bytes, so 512
            // fit and 513 give TEXT_IS_TOO_LONG.
            int length = text.getBytes(TtsCharset.GBK.getCharsetName()).length;
            if (length > 1024) {
                return TtsErrorEnum.TEXT_IS_TOO_LONG;

            }
        } catch (UnsupportedEncodingException e) {
            return TtsErrorEnum.TEXT_ENCODE_IS_WRONG;
        }
        return null;
    }

    public static byte[] toCStringBytes(String text) {
        if (text == null) {
            text = "";
        }
        // Encodes with the platform default charset, not GBK; null or empty input yields a single
        // zero byte.
        byte[] textBytes = text.getBytes();
        byte[] last = new byte[1];
        last[0] = 0;
        byte[] wrapped = new byte[textBytes.length + last.length];
        System.arraycopy(textBytes, 0, wrapped, 0, textBytes.length);
        System.arraycopy(last, 0, wrapped, textBytes.length, last.length);
        return wrapped;
    }
}
