/*
 * Runs a timed debug-capture session for the speech SDK. When the persisted SW_SDK_DEBUG_RAW
 * switch turns to 1, isNeedDebug loads the interval, duration and directories from the switch, and
 * startDebugUpload prepares the dump directories and schedules uploadTask. Each round moves audio
 * recording to a fresh uploadN folder, queues the previous folder's .pcm and info.txt files plus a
 * zip of the cached log files with BosUploader, and counts rounds until the configured duration is
 * used up. Log files arrive through onCacheResult into a queue that every round drains, and failed
 * uploads come back through onUploadResult for a bounded number of retries. stopDebugUpload runs
 * when the switch turns to 0, when the duration limit is reached or after onAudioLinkClose, and it
 * shuts the timer, clears the dump files and stops the uploader and the log cache.
 */
package com.baidu.speech.debug;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.upload.SwitchPersistence;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Serves as both the upload listener of BosUploader and the cache listener of LogCacheManager, and
 * the constructor registers it for both.
 */
public class DebugController implements BosUploader.uploadListiner, LogCacheManager.CacheListener {

    private static final String TAG = "DebugController";

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialisation
     * makes that creation happen once across threads.
     */
    private static class DebugControllerHolder {
        private static final DebugController INSTANCE = new DebugController();
    }

    public static DebugController getInstance() {
        return DebugControllerHolder.INSTANCE;
    }
    /**
     * Compared in uploadTask as debugDuration * 60 seconds, and replaced by the switch value (or
     * 120 when that is 0 or less) in isNeedDebug.
     */
    public int debugDuration = 120;      // 单位为分钟
    /**
     * Stays 0 until isNeedDebug sets it, and serves as both the initial delay and the delay
     * between upload rounds.
     */
    public int debugInterval;      // 单位为秒
    /**
     * Holds -1 until isNeedDebug derives it from debugInterval.
     */
    public int logSize = -1;
    public String uploadPloicy = "debug";
    public String dumpPath;
    public String audPath = "";
    private String logPath = "";
    public String aw_profile = "";
    public boolean runningFlag = false;
    private ScheduledExecutorService mThreadExecutor;
    /**
     * Round index, used to name the uploadN audio folders, the audioN/logN zips, the remote
     * aud_rec_N folders and the slot indexes.
     */
    private int mloopCount = 0;
    private String dump_switch_path = "";
    /**
     * Upper bound on the retry counter checked in onUploadResult.
     */
    private int maxRetryTimes = 3;
    void setMaxRetryTimes(int times) { maxRetryTimes = times; }
    /**
     * Remote path prefix, and isNeedDebug keeps the previous value when the switch sends an empty
     * bos_path.
     */
    private String bosPath;
    /**
     * Starts true, is cleared by startDebugUpload and set again by onAudioLinkClose, and is
     * checked at the end of every upload round.
     */
    private volatile boolean isCloseAudioLink = true;
    private final Object mLock = new Object();
    /**
     * Filled with finished log files from the LogCacheManager callback thread and drained by
     * getLogSlots in the upload round; the blocking queue keeps those two threads apart.
     */
    private final LinkedBlockingQueue<LogSlot> mLogSlotQueue = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<UploadSlot> mUploadSlotQueue = new LinkedBlockingQueue<>();

    public void setDumpPath(String path){
        this.dumpPath = path;
    }
    /**
     * mySwitchObervier is a field initialiser, so it is already set when this body registers it.
     */
    public DebugController(){
        BosUploader.getInstance().setUploadListener(this);
        LogCacheManager.getInstance().setCacheListener(this);
        SwitchPersistence.getInstance().regOnChangeLinstener(SwitchPersistence.SW.SW_SDK_DEBUG_RAW,mySwitchObervier);
    }

    @Override
    public void onUploadResult(int resultCode, UploadSlot slot){
        // Only non-200 results are handled. For example, a slot at retry count 2 with the default
        // limit of 3 goes to 3 and is resent, while a slot already at 3 is dropped.
        if (resultCode != 200) {
            LogUtil.d(TAG, "onUploadResult:" + slot.getFileName(), " slot times:" + slot.getRetryTimes());
            if (slot.getRetryTimes() < maxRetryTimes) {
                slot.setRetryTimes(slot.getRetryTimes() + 1);
                BosUploader.getInstance().retryUpload(slot);
            }
        }

    }

    public String getDumpPath(){
        LogUtil.d(TAG, "getDumpPath:" + dumpPath);
        return dumpPath;
    }

    public boolean isRunning(){
        return runningFlag;
    }

    public int getLogSize(){ return logSize; }

    /**
     * Reacts only to the debug switch. A value of 0 stops a running session, a value of 1 starts
     * one when none runs and isNeedDebug finds the switch on, and other values change nothing.
     */
    SwitchPersistence.SwitchOberiver mySwitchObervier = new SwitchPersistence.SwitchOberiver() {
        @Override
        public void onChange(SwitchPersistence.SwitchBeam beam) {
            LogUtil.d(TAG, "onChange...");
            if (SwitchPersistence.SW.SW_SDK_DEBUG_RAW.getValue().equals(beam.type)) {
                LogUtil.d(TAG, "runningFlag:" + runningFlag," beam.value:" + beam.value);
                if(beam.value == 0 && runningFlag) {
                    stopDebugUpload();
                    clearDumpDir();
                }
                if(beam.value == 1 && !runningFlag) {
                    if (isNeedDebug()) {
                        clearDumpDir();
                        startDebugUpload();
                    }
                    LogUtil.d(TAG, "debug control switch is open!");
                }

            }
        }
    };

    /**
     * Removes .pcm and .txt files under path, recursing into subdirectories and leaving any other
     * file in place. An empty or missing path is a no-op.
     */
    private void clearDirs(String path, boolean isDeleteDir) {
        if (TextUtils.isEmpty(path)) return;
        Log.d(TAG, "clearRootDir: " + path + ", isDeleteDir: " + isDeleteDir);
        File dir = new File(path);
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                clearDirs(file.getPath(), isDeleteDir);
                // File.delete removes a directory only when it is empty, so a subdirectory that
                // still holds unmatched files survives.
                if (isDeleteDir) file.delete();
            } else {
                if (file.getName().endsWith(".pcm") || file.getName().endsWith("info.txt") || file.getName().endsWith(".txt")) {
                    file.delete();
                }
            }
        }
    }
    public void clearDumpDir(){
        clearDumpDir(false);
    }
    /**
     * Each of the four paths is cleared on its own; paths that isNeedDebug has not yet set are
     * empty and skipped.
     */
    public void clearDumpDir(boolean isDeleteDir){
        LogUtil.d(TAG, "dump_switch_path:" + dump_switch_path + " audPath:" + audPath + " aw_profile:" + aw_profile);
        // A SecurityException or other runtime failure while deleting stops the remaining clears
        // and is only logged.
        try {
            clearDirs(audPath, isDeleteDir);
            clearDirs(aw_profile, isDeleteDir);
            clearDirs(dump_switch_path, isDeleteDir);
            clearDirs(logPath, isDeleteDir);
        } catch (Exception e) {
            LogUtil.d(TAG, "Permission denied to delete the file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the stored switch value is 1, and on that path loads the session
     * settings from the switch before startDebugUpload uses them.
     */
    public boolean isNeedDebug(){
        SwitchPersistence.SwitchBeam  beam = SwitchPersistence.getInstance().getSwitch(SwitchPersistence.SW.SW_SDK_DEBUG_RAW);
        if(beam != null && beam.value == 1){
            // A running session keeps the paths and timings it started with; switch updates take
            // effect on the next start.
            if (isRunning()) {
                return true;
            }
            bosPath = beam.bos_path.isEmpty() ? bosPath : beam.bos_path;
            debugInterval = beam.debug_interval;
            // 0 or a negative value falls back to 28800 seconds, which is 8 hours.
            debugInterval = debugInterval <= 0 ? 28800 : debugInterval;
            // The value is debugInterval seconds times 32000 per second. With the default of 28800
            // s this gives 921,600,000; an interval above about 67,108 s gets Integer.MAX_VALUE.
            logSize = (int) Math.min(debugInterval * 1000L * 32, Integer.MAX_VALUE);
            debugDuration = beam.debug_duration;
            debugDuration = debugDuration<=0? 120:debugDuration;
            // beam.dump_path is appended to the app files directory with no separator added, so
            // every directory below derives from this value.
            dumpPath = SpeechEventManager.sAppContext.getFilesDir().getPath() + beam.dump_path;
            audPath = dumpPath + File.separator + "aud_rec/";
            LogUtil.d(TAG, "audPath:" + audPath);
            aw_profile = dumpPath + File.separator + "aw.so_profile/";
            LogUtil.d(TAG, "aw_profile:" + aw_profile);
            dump_switch_path = aw_profile + "dump_switch";
            logPath = dumpPath + File.separator + "logs/";
            LogUtil.d(TAG, "debugInterval:" + debugInterval,"  debugDuration:" + debugDuration,"dumpPath:" + dumpPath, "logSize:" + logSize);
            return true;
        }else {
            return false;
        }
    }
    /**
     * Synchronized with stopDebugUpload so start and stop do not interleave. Call isNeedDebug
     * first, because every path and the interval used here come from it.
     */
    public synchronized void startDebugUpload(){
        // Cleared before the running check, so a repeated start while running still keeps the
        // session from closing at the end of its next round.
        isCloseAudioLink = false;
        if(runningFlag){
            LogUtil.d(TAG, "startDebugUpload is running: " + runningFlag);
            return;
        }
        // 调试模式下，设置sdk内部日志级别为2
        asrConfigLogLevel(2);
        LogUtil.setLogLevel(2);
        // Slots left from an earlier session are dropped so the first round zips only new logs.
        mLogSlotQueue.clear();
        mUploadSlotQueue.clear();
        runningFlag = true;
        LogUtil.d(TAG,"dumpPath: " + dumpPath);
        File dir = new File(dumpPath);
        if (!dir.exists()) {
            // 如果目录不存在，尝试创建它
            dir.mkdirs();  // mkdirs()可以创建多级目录
        }
        BosUploader.getInstance().prepareUpload();
        // Log collection writes into logPath; finished files come back through onCacheResult.
        LogCacheManager.getInstance().startCollectLog(logPath);

        // Removes earlier audio, info and zip files together with empty folders before the aud_rec
        // tree is rebuilt.
        deleteDirectory(audPath);
        File aud_dir = new File(audPath);
        if (!aud_dir.exists()) {
            boolean ret = aud_dir.mkdirs();
            LogUtil.d(TAG,"RET: " + ret);
        }
        // A restarted session counts its rounds (and its duration) from 0 again.
        mloopCount = 0;
        String aud_upload_dir = audPath + "upload" + mloopCount + File.separator;
        File aud_upload = new File(aud_upload_dir);
        if (!aud_upload.exists()) {
            boolean ret = aud_upload.mkdirs();
            LogUtil.d(TAG,"RET1: " + ret);
        }
        LogUtil.d(TAG,"audPath:" + audPath," aud_dir.exists:" + aud_dir.exists());
        if (aud_dir.exists()) {
            // Recording for round 0 goes to upload0; uploadDirFiles later switches it to the next
            // folder.
            ConfigUtil.setDebugPath(aud_upload_dir);
        }
        File aw_dir = new File(aw_profile);
        if (!aw_dir.exists()) {
            boolean ret = aw_dir.mkdirs();
            LogUtil.d(TAG,"RET: " + ret);
        }
        File dump_switch_file = new File(dump_switch_path);
        LogUtil.d(TAG,"dump_switch_file:" + dump_switch_file);
        try {
            // createNewFile leaves an existing file untouched, and an IOException is only printed;
            // the exists check below decides whether to go on.
            dump_switch_file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG,"dump_switch:" + dump_switch_path);
        // Without the dump_switch file no upload task is scheduled, although runningFlag has
        // already been set.
        if (!dump_switch_file.exists()) {
            LogUtil.d(TAG,"dump_switch_file not exist:" + dump_switch_file);
            return;
        }

        mThreadExecutor = Executors.newSingleThreadScheduledExecutor();
        if(!mThreadExecutor.isShutdown()){
            LogUtil.d(TAG,"debugInterval:" + debugInterval);
            // With the default 28800 s interval, the first round runs 8 hours after start, and the
            // next one 8 hours after the previous run finishes.
            mThreadExecutor.scheduleWithFixedDelay(uploadTask, debugInterval, debugInterval, TimeUnit.SECONDS);
        }
    }
    /**
     * One upload round: it skips work once the session is stopped, uploads the round's audio and
     * logs, and ends the session when the rounds cover debugDuration.
     */
    private final Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            Thread.currentThread().setName("debug_audio_upload");
            if (!runningFlag) return;
            String uploadDir = bosPath + File.separator + "aud_rec" + "_" + mloopCount;
            LogCacheManager.getInstance().setUploadSwitch(true);
            uploadDirFiles(uploadDir);
            // Incremented only after uploadDirFiles, so that round's zips and slots carry the old
            // index.
            mloopCount++;
            LogUtil.d(TAG, "upload timer count:" + mloopCount);
            // 上传文件次数达到指定次数之后停止调试模式
            if (mloopCount * debugInterval >= debugDuration * 60) {
                LogUtil.d(TAG, "loopCount: " + mloopCount,"debugInterval " + debugInterval);
                stopDebugUpload();
            }
        }
    };
    /**
     * Switches recording to the next folder first, so the folder being uploaded stops receiving
     * audio, then queues its files and a zip of the collected log files.
     */
    private void uploadDirFiles(String uploadDir){
        String zipAudioPath = audPath + "audio" + mloopCount + ".zip";
        String audioSourcePath = ConfigUtil.getDebugPath();
        // With mloopCount 0, audio read from upload0 is uploaded while new audio goes to upload1,
        // and the engine is told the same path.
        ConfigUtil.setDebugPath(audPath + "upload" + (mloopCount + 1) + File.separator);
        asrConfigDebugPath(ConfigUtil.getDebugPath());
        LogUtil.d(TAG,"zipSourcePath: " + audioSourcePath + " zipTargetPath: " + zipAudioPath);
        LogUtil.d(TAG,"current writeAudioPath: " + ConfigUtil.getDebugPath());
        uploadAudioDir(audioSourcePath, uploadDir);
        // 压缩文件之前再检查一次日志slot，避免日志上报不完整
        List<LogSlot> slots = getLogSlots();
        // Waits at most three times 100 ms for a log slot to arrive; an interrupt is printed and
        // the loop carries on.
        for (int i = 0; i < 3; i++) {
            try {
                if (!slots.isEmpty()) break;
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            slots = getLogSlots();
        }
        // 仍未取到日志slot时，取当前未完成的日志文件
        if (slots.isEmpty()) {
            // Falls back to the log file still being written, if LogCacheManager reports a
            // non-empty path.
            String lsPath = LogCacheManager.getInstance().checkSlot();
            if (lsPath != null && !"".equals(lsPath)) {
                LogSlot logSlot = new LogSlot(mloopCount);
                logSlot.setFileName(lsPath);
                slots.add(logSlot);
            }
        }
        if (!slots.isEmpty()) {
            try {
                // audPath already ends in a separator, and logN.zip sits beside the uploadN
                // folders.
                String zipPath = audPath + File.separator + "log" + mloopCount + ".zip";
                FileOutputStream fos = new FileOutputStream(zipPath);
                ZipOutputStream zos = new ZipOutputStream(fos);
                try {
                    for (LogSlot logSlot : slots) {
                        File file = new File(logSlot.getFileName());
                        LogUtil.d(TAG, "addToZipFile" + file.getName());
                        addToZipFile(zos, file, zipPath);
                        // Each log file is cleaned right after it is zipped; after a later
                        // IOException the zip, holding the files already added, is still sent.
                        LogCacheManager.getInstance().cleanLogFile(logSlot.getFileName());
                    }
                } finally {
                    zos.close();
                    fos.close();
                    // Runs from finally, so the zip is queued, with delete-after-upload set, even
                    // when adding a file failed.
                    uploadFileInternal(new File(zipPath), uploadDir, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.d(TAG, "get logslot return null");
        }
        // Once onAudioLinkClose has run, the session ends after this round's files are queued.
        if(isCloseAudioLink) {
            LogUtil.d(TAG, "isCloseAudioLink: 1 then close");
            stopDebugUpload();
            // 停止上传后，毁掉录音上传dump文件
            clearDumpDir();
        }
    }

    /**
     * Queues every .pcm and info.txt file under audioSourcePath, and mirrors each subfolder as a
     * subfolder of the remote uploadDir.
     */
    private void uploadAudioDir(String audioSourcePath,String uploadDir){
        File dir = new File(audioSourcePath);
        if (!dir.exists()) {
            LogUtil.d(TAG, "uploadAudioDir dir not exist");
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // 拼出目标目录中的对应子目录结构
                    String lastDirectory = file.getName();
                    uploadAudioDir(file.getAbsolutePath(), uploadDir + File.separator + lastDirectory);
                } else {
                    if (file.getName().endsWith(".pcm")
                            || file.getName().endsWith("info.txt")) {
                        uploadFileInternal(file, uploadDir, true);
                    }
                }
            }
        } else {
            System.out.println("No files found in the specified directory.");
        }
    }
    /**
     * Builds an UploadSlot tagged with the current round, pairing the local path with the remote
     * path uploadDir/fileName.
     */
    private void uploadFileInternal(File file, String uploadDir, boolean needDelete) {
        LogUtil.d(TAG, "uploadFileInternal filePath: " + file.getPath() ,"  uploadDir: " + uploadDir);
        // Files found after stopDebugUpload are not queued.
        if (!runningFlag) return;
        UploadSlot slot = new UploadSlot(mloopCount);
        slot.setNeedDelete(needDelete);
        // 要上传的文件
        slot.setFileName(file.getPath());
        // bos上存储的路径
        String path =  uploadDir + File.separator +  file.getName();
        slot.setUploadDir(path);
        BosUploader.getInstance().addUploadFiles(slot);
    }

    /**
     * A second call returns at once because runningFlag is already false.
     */
    public synchronized void stopDebugUpload(){
        LogUtil.d(TAG, "stopDebugUpload");
        if(!runningFlag) return;
        runningFlag = false;
        if (mThreadExecutor != null) {
            // shutdown cancels future rounds but does not interrupt a round in progress, which
            // matters when the upload task itself calls this method.
            mThreadExecutor.shutdown();
        }
        mThreadExecutor = null;
        // 停止上传后，毁掉录音上传dump文件
        clearDumpDir();
        BosUploader.getInstance().stopUpload();
        LogCacheManager.getInstance().quit();
    }


    /**
     * Writes the .pcm and _info.txt files of the folder into one zip whose entries start with the
     * folder's own name. An IOException is only printed.
     */
    public void zipDirectory(String sourceDirectoryPath, String outputZipFilePath) {
        try {
            FileOutputStream fos = new FileOutputStream(outputZipFilePath);
            ZipOutputStream zos = new ZipOutputStream(fos);

            File dir = new File(sourceDirectoryPath);
            try {
                zipFolder(dir, dir.getName(), zos);
            } finally {
                zos.close();
                fos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds matching files under parentFolder/name entries, and it deletes every file it visits,
     * matched or not, plus each subfolder that ends up empty.
     */
    private static void zipFolder(File folder, String parentFolder, ZipOutputStream zos) throws IOException {
        File[] files = folder.listFiles();
        if (files!= null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    zipFolder(file, parentFolder + "/" + file.getName(), zos);
                } else {
                    if (file.getName().endsWith(".pcm") || file.getName().endsWith("_info.txt")) {
                        FileInputStream fis = new FileInputStream(file);
                        ZipEntry zipEntry = new ZipEntry(parentFolder + "/" + file.getName());
                        zos.putNextEntry(zipEntry);
                        byte[] bytes = new byte[1024];
                        int length;
                        try {
                            while ((length = fis.read(bytes)) >= 0) {
                                zos.write(bytes, 0, length);
                            }
                        } finally {
                            fis.close();
                        }
                    }
                }
                file.delete();
            }
        } else {
            System.out.println("No files found in the specified directory.");
        }
    }

    /**
     * Copies one file into the zip in 1 KB chunks until read returns -1. basePath does not affect
     * the entry.
     */
    private void addToZipFile(ZipOutputStream zos, File file, String basePath) throws IOException {
        // 创建相对路径
        LogUtil.d(TAG, "file: " + file.getName());
        // Entries use the bare file name, so two log files with the same name make putNextEntry
        // throw a ZipException.
        String relativePath = file.getName();
        ZipEntry zipEntry = new ZipEntry(relativePath);
        zos.putNextEntry(zipEntry);
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
        } finally {
            fis.close();
        }
    }

    private synchronized LogSlot getLogSlot() {
        LogUtil.i(TAG, "getUploadSlot: " + mLogSlotQueue.size());
        return mLogSlotQueue.poll();
    }
    /**
     * Drains everything queued so far into a new mutable list, which is empty when nothing has
     * arrived; uploadDirFiles appends to it.
     */
    private synchronized List<LogSlot> getLogSlots() {
        List<LogSlot> slots = new ArrayList<>();
        while (mLogSlotQueue.size() > 0) {
            slots.add(mLogSlotQueue.poll());
        }
        return slots;
    }

    //日志缓存结果回调
    @Override
    public void onCacheResult(int status,LogSlot slot) {
        LogUtil.i(TAG, "onCacheResult: " + status + " " + slot.getFileName() + " " + slot.getIndex());
        // Only ERROR_OK slots are queued for the next upload round; ERROR_COLLECT_DONE is only
        // logged and other statuses are ignored. slot must be non-null because the log line reads
        // it.
        switch (status) {
            case LogCacheManager.ERROR_COLLECT_DONE:
                LogUtil.i(TAG, "onCacheResult: cached ok or out of disk !");
                break;
            case LogCacheManager.ERROR_OK:
                //缓存OK，等待上传
                mLogSlotQueue.add(slot);
                break;
            default:
                break;
        }
    }
    /**
     * Deletes a plain file at the path outright. For a folder, it removes .pcm, _info.txt and .zip
     * files recursively and then tries to remove the folder, which succeeds only once it is empty.
     */
    private static void deleteDirectory(String directoryPath) {
        File dir = new File(directoryPath);
        if(!dir.exists()){
            return;
        }
        if(!dir.isDirectory()){
            dir.delete();
        } else {
            File[] files = dir.listFiles();
            for (File file : files){
                if(file.isDirectory()){
                    deleteDirectory(file.getAbsolutePath());
                }else {
                    if(file.getName().endsWith(".pcm") || file.getName().endsWith("_info.txt") || file.getName().endsWith(".zip")) {
                        file.delete();
                    }
                }
            }
        }
        // 删除空目录
        dir.delete();
    }

    /**
     * Sends the map to the engine as one JSON config object using the stored application context.
     */
    private void asrConfig(Map<String , Object> configParams){
        SpeechEventManager.asrConfig(SpeechEventManager.sAppContext, new JSONObject(configParams));
    }

    /**
     * Points the engine's audio dump output at debugPath through the debug_file_path key.
     */
    private void asrConfigDebugPath(String debugPath){
        LogUtil.d(TAG, "m_debug_file_p: " + debugPath);
        Map<String , Object> config = new HashMap<>();
        config.put("debug_file_path", debugPath);
        asrConfig(config);
    }

    /**
     * Sets the engine's internal log level through the log_level key.
     */
    private void asrConfigLogLevel(int log_level){
        LogUtil.d(TAG, "m_log_level: " + log_level);
        Map<String , Object> config = new HashMap<>();
        config.put("log_level", log_level);
        asrConfig(config);
    }

    /**
     * Does not stop anything at once; the session ends at the end of the next upload round.
     */
    public void onAudioLinkClose(){
        isCloseAudioLink = true;
    }


}
