/*
 * Each line is filtered by priority in print, sent to logcat with its priority clamped to ASSERT,
 * and then appended with a timestamp to the log file if one is open. The file state (sLogFile,
 * sLogStream, sMaxFileSize) is changed only by methods synchronized on the class.
 */
package com.baidu.speech.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The speech SDK's logger. A line is written when its priority (android.util.Log levels, 2 to 6)
 * is at least the current level, so a lower level gives more output; 10 lets only forced lines
 * through. Lines go to logcat and, once opened, to a size-capped SDK log file.
 */
public class LogUtil {
    private static final String LOG_FILE_NAME = "speech_sdk.log";
    /**
     * This is above every Android level, so f lines pass any log level up to 100, and logcat
     * receives them as ASSERT.
     */
    private static final int FORCED = 100;

    private static int sLogLevel = Log.INFO;
    private static File sLogFile;
    private static FileOutputStream sLogStream;
    private static long sMaxFileSize;

    public static int getLogLevel() {
        return sLogLevel;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void v(String tag, String msg) {
        print(Log.VERBOSE, tag, msg);
    }

    public static void v(String tag, String... msgs) {
        print(Log.VERBOSE, tag, join(msgs));
    }

    /** Timing lines of a recognition (type 1) or a wake-up (type 0), under their time tags. */
    public static void v(int type, String msg) {
        // Any type other than the recognition type is logged under the wake-up tag.
        print(Log.VERBOSE, type == CommonParam.TAG_TIME_TYPE_ASR ? CommonParam.TAG_TIME_ASR : CommonParam.TAG_TIME_WP, msg);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String... msgs) {
        print(Log.DEBUG, tag, join(msgs));
    }

    public static void d(String tag, String format, Object... args) {
        // Locale.US keeps digits and decimal points the same whatever the device locale is.
        print(Log.DEBUG, tag, String.format(Locale.US, format, args));
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void i(String tag, String... msgs) {
        print(Log.INFO, tag, join(msgs));
    }

    public static void i(String tag, String format, Object... args) {
        print(Log.INFO, tag, String.format(Locale.US, format, args));
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void w(String tag, String... msgs) {
        print(Log.WARN, tag, join(msgs));
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String... msgs) {
        print(Log.ERROR, tag, join(msgs));
    }

    public static void e(String tag, Throwable t, String msg) {
        print(Log.ERROR, tag, msg + '\n' + stackTrace(t));
    }

    public static void es(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    /** Written whatever the level. */
    public static void f(String tag, String msg) {
        print(FORCED, tag, msg);
    }

    public static void printVoiceLog(String tag, Throwable e) {
        print(Log.ERROR, tag, stackTrace(e));
    }

    /** Opens (or, with append false, starts anew) the SDK log file in dir, capped at sizeMB. */
    public static synchronized void openLogFile(String dir, double sizeMB, boolean append) {
        // Closing first means reopening never leaves the previous stream open.
        closeLogFile();
        File folder = new File(dir);
        folder.mkdirs();
        sLogFile = new File(folder, LOG_FILE_NAME);
        // For example, 0.5 gives 524288 bytes; a fractional byte count is truncated toward zero.
        sMaxFileSize = (long) (sizeMB * 1024 * 1024);
        try {
            sLogStream = new FileOutputStream(sLogFile, append);
        } catch (IOException e) {
            Log.e("LogUtil", "openLogFile " + sLogFile + ": " + e);
            // On failure sLogFile is cleared and sLogStream stays null from closeLogFile, so
            // writeFile writes nothing to the file.
            sLogFile = null;
        }
    }

    public static synchronized void closeLogFile() {
        if (sLogStream != null) {
            try {
                sLogStream.close();
            } catch (IOException ignored) {
            }
            // sLogFile is kept, so getLogFileName and getLogFileSize still report the closed file
            // until removeLogFile runs.
            sLogStream = null;
        }
    }

    public static synchronized void removeLogFile() {
        closeLogFile();
        if (sLogFile != null) {
            sLogFile.delete();
            sLogFile = null;
        }
    }

    public static synchronized String getLogFileName() {
        return sLogFile == null ? "" : sLogFile.getAbsolutePath();
    }

    public static synchronized long getLogFileSize() {
        return sLogFile == null ? 0 : sLogFile.length();
    }

    private static void print(int priority, String tag, String msg) {
        if (priority < sLogLevel) {
            return;
        }
        // FORCED (100) is above Log.ASSERT (7), so it is clamped to a priority that logcat
        // accepts.
        Log.println(Math.min(priority, Log.ASSERT), tag, msg);
        writeFile(tag, msg);
    }

    /** A line that would pass the cap starts the file anew, so it keeps the newest lines. */
    private static synchronized void writeFile(String tag, String msg) {
        if (sLogStream == null) {
            return;
        }
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // getBytes uses the platform default charset, and the size cap below counts these bytes.
        byte[] line = (time + " " + tag + ": " + msg + "\n").getBytes();
        try {
            // For example, with a cap of 1024, a 1000-byte file and a 30-byte line, 1030 > 1024,
            // so the file is truncated and holds only this line. A line larger than the cap is
            // still written on its own.
            if (sLogFile.length() + line.length > sMaxFileSize) {
                sLogStream.close();
                sLogStream = new FileOutputStream(sLogFile, false);
            }
            sLogStream.write(line);
            sLogStream.flush();
        } catch (IOException e) {
            Log.e("LogUtil", "write " + sLogFile + ": " + e);
        }
    }

    private static String join(String... msgs) {
        StringBuilder sb = new StringBuilder();
        for (String m : msgs) {
            sb.append(m);
        }
        return sb.toString();
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
