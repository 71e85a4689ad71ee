/*
 * Static helpers for the connection code: they gzip-compress strings into a byte-preserving string
 * form, convert ints to and from four big-endian bytes, and read connection settings from
 * DumiParams through reflection. Each reflective getter looks up the class and a no-argument
 * static method by name on every call, so this code compiles and runs whether or not DumiParams is
 * present. When the lookup, the call or the cast fails, the getter returns a fixed default instead
 * of throwing.
 */
package com.baidu.speech.dcs.connection;

import com.baidu.speech.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.zip.GZIPOutputStream;

public class Util {
    private final static String TAG = "Util";

    /**
     * Returns the input unchanged when it is null or empty, and also when compression throws, so a
     * caller gets the original text back in both cases.
     */
    public static String compress(String str) {
        if (null == str || str.length() <= 0) {
            return str;
        }
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            // getBytes() with no argument encodes the text with the platform default charset.
            gzip.write(str.getBytes());
            // Closing the gzip stream finishes the deflate data and writes the gzip trailer;
            // reading out before the close would give an incomplete stream.
            gzip.close();
            // ISO-8859-1 maps each byte 0-255 to the char of the same value, so the compressed
            // bytes survive as a string and come back intact with getBytes("ISO-8859-1").
            return out.toString("ISO-8859-1");
        } catch (Exception e) {
            LogUtil.printVoiceLog(TAG, e);
            return str;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.printVoiceLog(TAG, e);
                }
            }
        }
    }

    /**
     * Big-endian order puts the most significant byte first: 0x01020304 gives {1, 2, 3, 4}, and -1
     * gives four 0xFF bytes.
     */
    public static byte[] intToByteArray(int i) {
        byte[] result = new byte[4];
        result[0] = (byte)((i >> 24) & 0xFF);
        result[1] = (byte)((i >> 16) & 0xFF);
        result[2] = (byte)((i >> 8) & 0xFF);
        result[3] = (byte)(i & 0xFF);
        return result;
    }

    /**
     * Inverse of intToByteArray; it reads only b[0]..b[3], so the array needs at least four bytes.
     * Masking each byte with 0xFF stops sign extension, so {0, 0, 1, (byte)0x80} gives 256 + 128 =
     * 384.
     */
    public static int byteArrayToInt(byte[] b) {
        return   b[3] & 0xFF |
                (b[2] & 0xFF) << 8 |
                (b[1] & 0xFF) << 16 |
                (b[0] & 0xFF) << 24;
    }

    public static String getDcsLCPam() {
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getDcsLCPam");
            String ret = (String) method.invoke(null);
            return null == ret ? "" : ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDcsLCUrl() {
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getDcsLCUrl");
            String ret = (String) method.invoke(null);
            return null == ret ? "" : ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int getDcsLCPort() {
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getDcsLCPort");
            // The cast unboxes the returned Object; a null or non-Integer result throws, is
            // caught, and falls back to port 443.
            return (int) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 443;
    }

    public static int getDcsLCPid() {
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getDcsLCPid");
            return (int) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getDcsLCUid() {
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getDcsLCUid");
            String ret = (String) method.invoke(null);
            return null == ret ? "" : ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns an int flag rather than a boolean; the fallback of 1 is used whenever DumiParams
     * cannot be reached or the call fails.
     */
    public static int isDcsLCSSlSocket() {
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("isDcsLCSSlSocket");
            return (int) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    public static String getLogId() {
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getLogId");
            String ret = (String) method.invoke(null);
            return null == ret ? "" : ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getCuid() {
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getCuid");
            String ret = (String) method.invoke(null);
            return null == ret ? "" : ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
