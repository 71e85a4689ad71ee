/*
 * File helpers for the speech SDK. They read a stereo switch value from the app's private files
 * directory, write strings to files, create directories, and log this process's open file
 * descriptors. Failures are logged or turned into return values, never thrown.
 */
package com.baidu.speech.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * Parses the first line of switch_audio_stereo.txt in context.getFilesDir() as an int. It
     * returns -1 when the context is null, the file is absent, the first line is empty, or parsing
     * fails. For example, " 1" throws NumberFormatException, which is caught, so the result is -1.
     */
    public static int getSwitchAudioStereo(Context context) {
        int retValue = -1;
        LogUtil.d(TAG, "getSwitchAudioStereo start: " + System.currentTimeMillis()  + ", " +
                "context: " + context + ", retValue: " + retValue);

        if (null == context) {
            return retValue;
        }

        File dirPath = context.getFilesDir();
        File file = new File(dirPath, "switch_audio_stereo.txt");
        if (!file.exists()) {
            return retValue;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String strTemp = br.readLine();
            if (!TextUtils.isEmpty(strTemp)) {
                retValue = Integer.parseInt(strTemp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.closeSlient(br);
        }

        LogUtil.d(TAG, "getSwitchAudioStereo end: " + System.currentTimeMillis() + ", retValue: " + retValue);
        return retValue;
    }

    public static boolean writeStrToFile(String str, String destPath) {
        return writeStrToFile(str, destPath, false);
    }

    // destPath 文件夹必须存在
    public static boolean writeStrToFile(String str, String destPath, boolean append) {
        // An empty string or path returns false without opening any file.
        if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(destPath)) {
            BufferedWriter bufferedWriter = null;
            try {
                // With append false, FileWriter truncates an existing file. The parent directory
                // must exist, or the exception path returns false.
                bufferedWriter = new BufferedWriter(new FileWriter(destPath, append));
                bufferedWriter.write(str);
            } catch (Exception e) {
                LogUtil.e(TAG, "writeStrToFile exception: " + destPath);
                return false;
            } finally {
                Util.closeSilent(bufferedWriter);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false when the directory already exists, so false does not mean the path is absent.
     * mkdirs also creates missing parents.
     */
    public static boolean createDir(String destDirName) {
        File dir = new File(destDirName);
        if (dir.exists()) {
            LogUtil.i(TAG, "创建目录失败，目标目录已存在！");
            return false;
        }
        if (!destDirName.endsWith(File.separator)) {
            destDirName = destDirName + File.separator;
        }
        if (dir.mkdirs()) {
            LogUtil.i(TAG, "创建成功！");
            return true;
        } else {
            LogUtil.e(TAG, "创建目录失败！");
            return false;
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void listFd() {
        // Runs only when the log level is DEBUG or lower.
        if (LogUtil.getLogLevel() > Log.DEBUG) {
            return;
        }
        // Each entry under /proc/<pid>/fd is a link to an open descriptor. Os.readlink resolves
        // each link to its target, and an entry that fails is logged while the loop goes on.
        File fdFile = new File("/proc/" + Process.myPid() + "/fd");
        String strFile;
        String path;
        File[] files = fdFile.listFiles();
        int length = files.length;
        Log.d(TAG, "==================== listFd pid=" + Process.myPid());
        for (int i = 0; i < length; i++) {
            path = files[i].getAbsolutePath();
            try {
                strFile = Os.readlink(path);
                String content = files[i].getName() + " >> " + strFile;
                Log.d(TAG, "listFd=" + content);
            } catch (Exception e) {
                Log.e(TAG, "listFd error=" + e.getMessage() + " path=" + path);
            }
        }
        Log.d(TAG, "==================== listFd length=" + length);

    }


}
