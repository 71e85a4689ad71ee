package com.baidu.speech.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MD5 of data, files, streams and model paths, as lower-case hex; toMd5 is the one of
 * com.baidu.android.common.security.MD5Util.
 */
public final class MD5Util extends com.baidu.android.common.security.MD5Util {

    private MD5Util() {
    }

    public static String getFileMD5String(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return getInputStreamMD5String(in);
        }
    }

    public static String getInputStreamMD5String(InputStream in) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[8192];
        int count;
        // read answers -1 at the end of the stream, which ends the loop.
        while ((count = in.read(buffer)) > 0) {
            digest.update(buffer, 0, count);
        }
        return toHexString(digest.digest(), "", false);
    }

    /**
     * MD5 of a model given as a file path or as file://, asset(s):// (class path /assets/) or
     * res:// (class path); null when the model cannot be found.
     */
    public static String getModleFileMD5String(String path) throws IOException {
        InputStream in = null;
        // A path that exists as a plain file is read directly, before any scheme is tried.
        if (new File(path).exists()) {
            in = new FileInputStream(path);
        } else {
            Matcher matcher = Pattern.compile("(.*?)://(.*)").matcher(path);
            if (matcher.find()) {
                String schema = matcher.group(1);
                String file = matcher.group(2);
                if (schema.equalsIgnoreCase("file")) {
                    in = new File(file).exists() ? new FileInputStream(file) : null;
                } else if (schema.equalsIgnoreCase("asset") || schema.equalsIgnoreCase("assets")) {
                    in = MD5Util.class.getResourceAsStream("/assets" + (file.startsWith("/") ? "" : "/") + file);
                } else if (schema.equalsIgnoreCase("res")) {
                    in = MD5Util.class.getResourceAsStream(file);
                }
            }
        }
        // An unknown scheme, a path without one, or a missing file gives null instead of an
        // exception.
        if (in == null) {
            return null;
        }
        try {
            return getInputStreamMD5String(in);
        } finally {
            // The stream is opened in this method, so it is closed here even when hashing throws.
            in.close();
        }
    }
}
