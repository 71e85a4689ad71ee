// Stand-in for the OTA engine library's (com.baidu.algota) byte helpers.
package com.baidu.algota.utils.internal;

public class CFun {
    /** One char per byte, the byte read as unsigned. */
    public static char[] getChars(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (bytes[i] & 0xff);
        }
        return chars;
    }
}
