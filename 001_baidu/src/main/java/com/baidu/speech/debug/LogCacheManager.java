/*
 * Copies the device's logcat output into a series of text files under sLogCachePath on a dedicated
 * handler thread. startCollectLog starts the thread and posts a start message. Its handler empties
 * the cache directory, then reads logcat line by line until free space falls to DISK_SPACE_KEEP,
 * quit clears the running flag, or the thread is interrupted. Each line goes through writeBuffer
 * into the current file. setUploadSwitch makes the next write report the current slot to the
 * CacheListener and switch files, and checkSlot switches files and returns the old path. The
 * listener also gets ERROR_COLLECT_DONE when collection ends.
 */
package com.baidu.speech.debug;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogCacheManager {
    private static final String TAG = "LogCacheManagerCacheTag";
    public static final int INTERVAL_SIZE = 5;

    private Handler mHandler;
    private HandlerThread mThread;
    private CacheListener mCacheListener;

    private static final int CACHE_MSG_START = 0x247;
    private static final int CACHE_MSG_STOP = 0x349;
    private static final int CACHE_MSG_CLEAN_FILE = 0x1BF;
    /**
     * Index for the next LogSlot; it grows by one for every file prepareFileOutputStream tries to
     * open, whether or not the open succeeds.
     */
    private int mIndex = 0;
    /**
     * Read and cleared by writeBuffer, so a switch requested through setUploadSwitch happens only
     * when the next logcat line is written.
     */
    private boolean uploadSwitch = false;
    /**
     * Static, so the path set by any instance, including the constructor's default, applies to
     * all; it must end with a separator because genLogFileName appends the file name directly.
     */
    public static String sLogCachePath;
    /**
     * Set by startCollectLog and cleared by quit; a second start while running or a quit while
     * stopped does nothing, and collectLog's loop stops once it turns false.
     */
    private boolean mIsRunning = false;
    public static final long DISK_SPACE_KEEP = 1024 * 1024 * 1024; // 1GB

    /**
     * Result codes for onCacheResult: ERROR_OK comes with the slot of the file just closed,
     * ERROR_COLLECT_DONE with a new slot whose index is -1 and whose file name is null.
     */
    public static final int ERROR_OK = 0;
    public static final int ERROR_COLLECT_DONE = -1;

    public interface CacheListener {
        void onCacheResult(int result, LogSlot logSlot);
    }

    /**
     * The instance is built when getInstance first loads this holder, and class initialization
     * makes that happen once.
     */
    private static class LogCacheManagerHolder {
        private static final LogCacheManager INSTANCE = new LogCacheManager();
    }

    public static LogCacheManager getInstance() {
        return LogCacheManagerHolder.INSTANCE;
    }

    public void setsLogCachePath(String logPath) {
        this.sLogCachePath = logPath;
    }

    public LogCacheManager() {
        // 默认使用内部目录 存放
        sLogCachePath = Util.getApp().getFilesDir().getPath() + "/baiduASR/all_logs/";
    }

    public void startCollectLog(String path) {
        LogUtil.d(TAG, "startCollectLog mIsRunning = " + mIsRunning);
        if (mIsRunning)
            return;
        mIsRunning = true;
        setsLogCachePath(path);
        mThread = new HandlerThread("BDS_LOG_CACHE");
        mThread.start();
        // The handler runs on BDS_LOG_CACHE, so directory cleanup, collection and file deletion
        // happen off the caller's thread.
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case CACHE_MSG_START:
                        startCollectLogInternal();
                        break;
                    case CACHE_MSG_CLEAN_FILE:
                        cleanLogFileInternal((File)msg.obj);
                        break;
                }
            }
        };
        // The start message makes the handler thread run cleanup and then the blocking collection
        // loop, which occupies that thread until collection ends.
        Message message = Message.obtain(mHandler);
        message.what = CACHE_MSG_START;
        mHandler.sendMessageDelayed(message, 0);
    }

    public void quit() {
        LogUtil.d(TAG, "quit mIsRunning = " + mIsRunning);
        if (!mIsRunning)
            return;
        mIsRunning = false;
        if (mHandler != null) {
            // Pending messages are dropped first so nothing new starts on the thread being shut
            // down.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mThread != null) {
            // Quitting the looper cannot end a running collectLog, so the thread is also
            // interrupted; collectLog checks the interrupt flag around each write and Thread.sleep
            // throws on it, and join waits for collectLog's finally block to release logcat and
            // the file.
            mThread.getLooper().quit();
            mThread.interrupt();
            try {
                mThread.join();
                mThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the caller's thread; missing paths and directories are ignored and the result of
     * delete is not reported.
     */
    public void cleanLogFile(String fileName) {
        File file = new File(fileName);
        if (!file.exists() || file.isDirectory()) {
            return;
        }
        LogUtil.d(TAG, "delete file:" + fileName);
        file.delete();
    }

    private void startCollectLogInternal() {
        cleanLogDirInternal();
        collectLog();
    }

    private void cleanLogFileInternal(File file) {
        LogUtil.d(TAG, "delete file:" + file.getName());
        file.delete();
    }

    /**
     * A missing directory is created and needs no cleanup; otherwise each direct entry, including
     * files from an earlier run, is deleted, while non-empty subdirectories stay because
     * File.delete removes only files and empty directories.
     */
    private void cleanLogDirInternal() {
        LogUtil.d(TAG, "sLogCachePath: " + sLogCachePath);
        File cacheDir = new File(sLogCachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            return;
        }
        File[] file = cacheDir.listFiles();
        if (file == null || file.length <= 0) {
            return;
        }
        for (File tmpFile : file) {
            LogUtil.d(TAG, "delete file:" + tmpFile.getName());
            tmpFile.delete();
        }
    }

    private void collectLog() {
        Process mLogcatProc = null;
        BufferedReader mReader = null;
        try {
            //  拿到系统中正在运行的日志信息
            mLogcatProc = Runtime.getRuntime().exec("logcat");
            mReader = new BufferedReader(new InputStreamReader(
                    mLogcatProc.getInputStream()));
            String line;

            File cacheDir = new File(sLogCachePath);
            LogUtil.i(TAG, "collectLog: start ");
            // Free space is checked before each line, so collection ends once the volume holding
            // the cache directory has 1073741824 bytes or less free.
            while (cacheDir.getFreeSpace() > DISK_SPACE_KEEP && mIsRunning) {
                if (Thread.currentThread().isInterrupted()) {
                    LogUtil.i(TAG, "collectLog: Interrupted");
                    break;
                }

                line = mReader.readLine();
                // A null line means the logcat stream reached end of input; the loop sleeps 100 ms
                // and polls again instead of ending.
                if (line == null) {
                    Thread.sleep(100);
                    continue;
                }
                line = line + '\n';
                writeBuffer(line.getBytes(StandardCharsets.UTF_8));

                if (Thread.currentThread().isInterrupted()) {
                    LogUtil.i(TAG, "collectLog: Interrupted");
                    break;
                }
            }
            // The listener hears that collection is done on a normal exit from the loop, and in
            // the catch below on failure.
            mCacheListener.onCacheResult(ERROR_COLLECT_DONE, new LogSlot(ERROR_COLLECT_DONE));
            LogUtil.i(TAG, "collectLog: end free space is : "
                    + cacheDir.getFreeSpace() / 1024 / 1024 + "MB");
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "collectLog: error : " + e.toString());
            mCacheListener.onCacheResult(ERROR_COLLECT_DONE, new LogSlot(ERROR_COLLECT_DONE));
        } finally {
            LogUtil.i(TAG, "collectLog: finally send result , free resource ...");
            if (mLogcatProc != null) {
                mLogcatProc.destroy();
            }
            if (mReader != null) {
                try {
                    mReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Flushes and closes the last file so lines still in the 102400-byte buffer reach
            // disk.
            cleanFileOutputStream();
        }
    }

    private LogSlot mLogSlot = null;
    private FileOutputStream mOutputStream = null;
    private BufferedOutputStream mBuffOutStream = null;

    private synchronized void writeBuffer(byte[] b) {
        // The first write opens the first file lazily.
        if (mOutputStream == null || mBuffOutStream == null) {
            prepareFileOutputStream();
        }

        // The listener receives the slot being closed with ERROR_OK before a new file replaces it.
        if (uploadSwitch) {
            // 如果需要打开上传开关 close当前的输出流打开另一个
            mCacheListener.onCacheResult(ERROR_OK, mLogSlot);
            cleanFileOutputStream();
            prepareFileOutputStream();
            uploadSwitch = false;
        }
        // Streams stay null when the new file already existed or could not be created, and the
        // line is then dropped.
        if (mOutputStream == null || mBuffOutStream == null) {
            LogUtil.e(TAG, "writeBuffer: error");
            return;
        }

        // A failed write is only printed, so that line is lost and writing continues.
        try {
            mBuffOutStream.write(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File mFile;

    /**
     * The slot and index are updated before the file is opened, so mLogSlot names the intended
     * file even when opening fails. Streams are assigned only when createNewFile succeeds, so an
     * existing file is never overwritten; otherwise the fields keep their previous values.
     */
    private void prepareFileOutputStream() {
        String tmpFileName = genLogFileName();
        mLogSlot = new LogSlot(mIndex);
        mLogSlot.setFileName(tmpFileName);
        mIndex++;
        LogUtil.d(TAG, "prepareFileOutputStream: " + mLogSlot.getFileName());
        mFile = new File(tmpFileName);
        if (!mFile.exists()) {
            boolean created = false;
            try {
                created = mFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (created) {
                try {
                    mOutputStream = new FileOutputStream(mFile);
                    mBuffOutStream = new BufferedOutputStream(mOutputStream, 1024 * 100);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Flushing before closing pushes buffered bytes to the file; the fields are nulled only after
     * both closes succeed, and an IOException leaves them set.
     */
    private synchronized void cleanFileOutputStream() {
        if (mOutputStream == null || mBuffOutStream == null)
            return;

        try {
            mBuffOutStream.flush();
            mBuffOutStream.close();
            mBuffOutStream = null;
            mOutputStream.close();
            mOutputStream = null;
            mFile = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获得指定文件的大小(MB)
     */
    private static long sizeOfFile(File file) {
        // Integer division truncates: a 2,500,000-byte file gives 2441 KB and then 2 MB.
        return file.length() / 1024 / 1024;
    }

    /**
     * 生成cache log日志的文件名: log_index_${mIndex}_yyyyMMddHHmmss.txt
     */
    private String genLogFileName() {
        // A new SimpleDateFormat per call means no formatter instance is shared between threads;
        // with second resolution, names made within one second differ only by the index.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String tmpDateTime = simpleDateFormat.format(new Date());
        return sLogCachePath + "log_index_" + mIndex + "_" + tmpDateTime + ".txt";
    }

    /**
     * 设置上传开关
     */
    public void setUploadSwitch(boolean swit) {
        uploadSwitch = swit;
    }

    /**
     * 检查当前使用的槽，若其文件存在则切换到新文件并返回旧文件路径。Synchronized with writeBuffer, which
     * the handler thread runs on the same streams.
     */
    public synchronized String checkSlot() {
        // Null is returned, and nothing switches, when no file has been prepared yet or the
        // current file no longer exists on disk.
        if (mLogSlot == null || mLogSlot.getFileName() == null) {
            return null;
        }

        File tmpFile = new File(mLogSlot.getFileName());
        if (tmpFile.exists()) {
            String filePath = mLogSlot.getFileName();
            cleanFileOutputStream();
            prepareFileOutputStream();
            return filePath;
        }
        return null;
    }

    public void setCacheListener(CacheListener cacheListener) {
        // collectLog and writeBuffer call the listener on the collection thread without a null
        // check, so it must be set before startCollectLog.
        mCacheListener = cacheListener;
    }

    public void removeCacheListener() {
        mCacheListener = null;
    }

}
