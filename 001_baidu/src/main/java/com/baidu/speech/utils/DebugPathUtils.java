/*
 * Builds, and creates on disk, a per-run debug directory named by the current time.
 */
package com.baidu.speech.utils;

import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugPathUtils {

    public static final String TAG = DebugPathUtils.class.getSimpleName();

    public static String genDebugDir(String debugPath) {
        // An empty input returns "" without creating anything.
        if (TextUtils.isEmpty(debugPath)) {
            return "";
        }
        String fullDir = debugPath;
        String outFileTime = new SimpleDateFormat("MMdd_HHmmss", Locale.CHINA).format(new Date());
        // The separator is added only when missing, so "/a/b" and "/a/b/" both give "/a/b/"
        // followed by an MMdd_HHmmss stamp.
        if (!TextUtils.isEmpty(fullDir) && !fullDir.endsWith(File.separator)) {
            fullDir += File.separator;
        }
        fullDir += outFileTime;

        File fileFullDir = new File(fullDir);
        if (!fileFullDir.exists()) {
            fileFullDir.mkdirs();
        }
        LogUtil.d(TAG, "genDebugDir fullDir: " + fullDir);
        return fullDir;
    }
}
