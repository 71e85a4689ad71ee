/*
 * Hashes bytes with MD5 and renders the 16-byte digest as hexadecimal; toMd5 joins the digits with
 * no separator.
 */
package com.baidu.android.common.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as hexadecimal text.
 */
public class MD5Util {

    protected MD5Util() {
    }

    public static String toMd5(byte[] data, boolean upperCase) {
        return toHexString(newDigest().digest(data), "", upperCase);
    }

    /**
     * Two hex digits per byte, separated by separator (none when it is null).
     */
    public static String toHexString(byte[] data, String separator, boolean upperCase) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            // Masking turns a negative byte into 0 to 255, so byte -1 prints as ff, or FF in upper
            // case.
            sb.append(String.format(upperCase ? "%02X" : "%02x", data[i] & 0xff));
        }
        return sb.toString();
    }

    protected static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, so callers of toMd5 need not
            // handle it.
            throw new IllegalStateException(e);
        }
    }
}
