/*
 * Static helpers for the speech code: device and platform identity strings, file copying with an
 * MD5 check and scheme-based source lookup, zip extraction kept inside a target directory,
 * recursive deletion, version checks on the fourth dotted component, byte-array joining and
 * little-endian number decoding, and splitting or interleaving of 16-bit PCM audio. The class
 * keeps no instance state. Its only shared state is the Application cached in sApplication, which
 * the synchronized getApp fills lazily. The unzip and PCM helpers catch any exception, print it
 * and report failure as false or 0 instead of throwing. The PCM writers and saveOutfile append to
 * their destination, so clearOutFile can empty a target first when old content must not remain.
 */
package com.baidu.speech.utils;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.common.util.DeviceId;
import com.baidu.searchbox.common.security.DeviceIdBag;
import com.baidu.searchbox.common.security.DeviceInfoManager;
import com.baidu.speech.utils.audioproc.SigCommManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Util {
    private static final String TAG = "Util";

    /**
     * Delegates directly to MD5Util with the same bytes and case flag.
     */
    public static String toMd5(final byte[] bytes, final boolean isUpperCase) {
        return MD5Util.toMd5(bytes, isUpperCase);
    }

    /**
     * Builds the platform string from Utility, adds a network flag, then adds the device id when
     * there is one. For example, platform "P" on Wi-Fi with id "abc" gives "P&1&abc".
     */
    public static String pfm(Context context)
            throws SecurityException {
        final boolean isUsingWifi = Utility.isUsingWifi(context);
        String platform = Utility.generatePlatformString();
        if (isUsingWifi) {// 1 is wifi, 3 is not
            platform += "&1";
        } else {
            platform += "&3";
        }
        // An empty or null id adds nothing, so a device without an id on mobile data yields "P&3".
        String devid = DeviceId.getDeviceID(context);
        if (!TextUtils.isEmpty(devid)) {
            platform += "&";
            platform += devid;
        }
        return platform;
    }

    /**
     *
     * @return the model string
     */
    public static String getDeviceModel() {
        // Picks the model source by ConfigUtil.getMappingType(): 1 asks DeviceInfoManager, 0 calls
        // MappingMessage.getModel by reflection. Any other type returns "" unchanged.
        String deviceId = "";
        if (ConfigUtil.getMappingType() == 1) {
            DeviceIdBag bag = DeviceInfoManager.INSTANCE.getModel("speech", "speech");
            deviceId = bag.deviceId;
            LogUtil.d(TAG, "deviceId:" + bag.deviceId + "d:" + bag.errorCode);
        } else if (ConfigUtil.getMappingType() == 0) {
            try {
                // Reflection avoids a compile-time link to MappingMessage. Each reflective failure
                // is printed and leaves deviceId as "".
                Class classType = Class.forName("com.baidu.speech.utils.MappingMessage");

                Object obj = classType.newInstance();
                Method method = classType
                        .getDeclaredMethod("getModel");
                deviceId = (String) method.invoke(obj);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, "deviceId:" + deviceId);
        }
        return deviceId;

    }
    /**
     * Supplies the middle part of the reflective method name that getDevId builds.
     */
    private static String getDevName() {
        return "Device";
    }
    /**
     * Returns true as soon as any character from the class occurs. The class covers ASCII
     * punctuation, full-width punctuation and the space, so "a b" matches and "ab1" does not.
     */
    public static boolean containsInvalidChar(String str) {
        String regEx = "[`~!@#$%^&*()+=|{}':;',//[//].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.find();
    }

    /**
     * Creates /data/local/ipc with any missing parents when it is absent and logs which case
     * occurred.
     */
    public static void mkDir() {
        File destDir = new File("/data/local/ipc");
        if (!destDir.exists()) {
            destDir.mkdirs();
            Log.i(TAG, "/data/local/ipc mkdir succ!");
        } else {
            Log.i(TAG, "/data/local/ipc mkdir already exist!");
        }
    }

    /**
     * Makes the target hold the source's content and returns true on success. When the target
     * exists with a matching MD5 it returns at once without copying. Otherwise it resolves the
     * source as a plain path or as a scheme URL and copies it in 1 KB chunks.
     */
    public static boolean CheckMD5AndCopyFile(String souceFilePath,
                                              String targetFilePath) {
        if (TextUtils.isEmpty(souceFilePath)
                || TextUtils.isEmpty(targetFilePath)) {
            Log.w(TAG, "souceFilePath or targetFilePath is null");
            return false;
        }
        //if file exist, check file's MD5. if not equal ,remove file
        File targetFile = new File(targetFilePath);
        if (targetFile.exists()) {
            try {
                // The source MD5 is read through a path-based helper, so scheme paths are handed
                // to it as given. An empty result stops the method with false and keeps the
                // existing target.
                String sourcetMd5 = MD5Util.getModleFileMD5String(souceFilePath);
                if (TextUtils.isEmpty(sourcetMd5)) {
                    Log.w(TAG, "targetFile exists and souceFilePath invalid : " + souceFilePath);
                    return false;
                }
                String targetMd5 = MD5Util.getFileMD5String(targetFile);
                if (sourcetMd5.equals(targetMd5)) {
                    return true;
                } else {
                    // Removing the mismatched target makes the copy below start on an empty file.
                    // Without it, a shorter source would leave the old file's tail after the new
                    // bytes.
                    targetFile.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        InputStream in = null;
        RandomAccessFile access = null;// for write file
        try {

            if (new File(souceFilePath).exists()) {
                // for normal file path
                in = new FileInputStream(souceFilePath);
            } else {
                // for start with [file asset res] path
                String file = null;
                Pattern regex = Pattern.compile("(.*?)://(.*)");
                Matcher regexMatcher = regex.matcher(souceFilePath);
                if (regexMatcher.find()) {
                    String schema = regexMatcher.group(1);
                    file = regexMatcher.group(2);
                    if (schema.equalsIgnoreCase("file")) {
                        in = new FileInputStream(file);
                    } else if (schema.equalsIgnoreCase("asset")
                            || schema.equalsIgnoreCase("assets")) {
                        String sl = "";
                        if (!file.startsWith("/")) {
                            sl = "/";
                        }
                        in = Util.class.getResourceAsStream("/assets" + sl
                                + file);
                    } else if (schema.equalsIgnoreCase("res")) {
                        in = Util.class.getResourceAsStream(file);
                    }

                }
            }
            // Covers an unmatched path, an unknown scheme, and getResourceAsStream returning null
            // for a missing resource.
            if (null == in) {
                Log.w(TAG, "souceFilePath invalid : " + souceFilePath);
                return false;
            }
            byte data[] = new byte[1024];
            // Mode "rw" creates the file if needed and writes from offset 0.
            access = new RandomAccessFile(new File(targetFilePath), "rw");
            int count = 0;
            // read returns -1 at end of stream, and the bytes of each chunk are written before the
            // next read refills the buffer.
            while ((count = in.read(data)) > 0) {
                access.write(data, 0, count);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (access != null) {
                try {
                    access.close();
                    access = null;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Writes the two lowest bits of num as the byte values 0 or 1, the lower bit at postion+1. For
     * example, num 2 gives b[postion]=1 and b[postion+1]=0. Java's % keeps the sign, so a negative
     * num produces -1 values. Returns the same array it was given.
     */
    public static byte[] intToBytes(byte b[], int num, int postion) {
        int temp = num;

        for (int i = 1; i >= 0; i--) {
            b[postion + i] = (byte) (temp % 2);
            temp = temp / 2;
        }
        return b;
    }

    /**
     * Decodes four little-endian bytes starting at index into IEEE-754 float bits. For example, 00
     * 00 80 3F gives 0x3F800000, which is 1.0f.
     */
    public static float byte2float(byte[] b, int index) {
        int l;
        l = b[index + 0];
        // Each mask clears the sign-extension bits that the previous byte brought in, before the
        // next byte is ORed above it. The long casts are narrowed back to int by the compound
        // assignment.
        l &= 0xff;
        l |= ((long) b[index + 1] << 8);
        l &= 0xffff;
        l |= ((long) b[index + 2] << 16);
        l &= 0xffffff;
        l |= ((long) b[index + 3] << 24);
        return Float.intBitsToFloat(l);
    }

    /**
     * Little-endian int from four bytes at index, with each byte masked to its own 8-bit lane. For
     * example, 01 02 00 00 gives 0x0201, which is 513.
     */
    public static int bytesToInt(byte[] bytes, int index) {
        int addr = bytes[index] & 0xFF;
        addr |= ((bytes[index + 1] << 8) & 0xFF00);
        addr |= ((bytes[index + 2] << 16) & 0xFF0000);
        addr |= ((bytes[index + 3] << 24) & 0xFF000000);
        return addr;
    }

    /**
     * Null or empty audio is skipped. Otherwise the bytes are appended to audioDir/fileName
     * through saveOutfile, so repeated calls grow one file.
     */
    public static void saveDebugAudio(byte[] audioData, String audioDir,
                                      String fileName) {
        if (audioData == null || audioData.length == 0) {
            return;
        }
        File audioFile = new File(audioDir, fileName);
        saveOutfile(audioData, audioFile.getAbsolutePath());
    }


    /**
     * pcm文件save
     * @param data  bytes
     * @param fileName  save path
     */
    public static void saveOutfile(byte[] data, String fileName) {
        if (data == null || TextUtils.isEmpty(fileName)) {
            return;
        }
        OutputStream out = null;
        try {
            // The append flag makes each call add to the end of the file instead of replacing it.
            // A failed open or write is only printed.
            out = new FileOutputStream(fileName, true);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                out = null;
            }
        }

    }

    /**
     * Cached by getApp, so the reflective lookup runs only until it first succeeds.
     */
    private static Application sApplication;

    /**
     * 创建文件夹
     *
     * @param destDirName
     *            文件夹路径
     */
    public static boolean createDir(String destDirName) {
        // An existing directory counts as failure and returns false. Callers that only need the
        // directory to exist must check for it themselves.
        File dir = new File(destDirName);
        if (dir.exists()) {// 判断目录是否存在
            LogUtil.i(TAG, ("\u521b\u5efa\u76ee\u5f55\u5931\u8d25\uff0c\u76ee\u6807\u76ee\u5f55\u5df2\u5b58\u5728\uFF01 " + destDirName));
            return false;
        }
        // dir was built before this step, so the added separator appears only in the log messages.
        if (!destDirName.endsWith(File.separator))// 结尾是否以"/"结束
        {
            destDirName = destDirName + File.separator;
        }
        if (dir.mkdirs()) {// 创建目标目录
            LogUtil.i(TAG, ("\u521b\u5efa\u6210\u529f\uFF01" + destDirName));
            return true;
        } else {
            LogUtil.e(TAG, ("\u521b\u5efa\u76ee\u5f55\u5931\u8d25\uFF01" + destDirName));
            return false;
        }
    }

    /**
     * Reads the id from the TelephonyManager by reflection. A null manager, a non-String result or
     * any exception gives "".
     */
    public static String getDevId(final TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return "";
        }
        try {
            Class<?> clazz = telephonyManager.getClass();
            // getDevName supplies the middle part, so the method looked up is getDeviceId with no
            // arguments.
            Method m = clazz.getMethod("get" + getDevName() + "Id");// 注意元素大小写
            Object o = m.invoke(telephonyManager);
            if (o instanceof String) {
                return (String) o;
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Extracts every entry of the zip at file under path and returns true only when all entries
     * are written. An entry whose canonical path falls outside path aborts the run with false.
     * Entries already written before that point stay on disk.
     */
    public static boolean unzip(String file, String path) {
        LogUtil.d(TAG, "unzip file = " + file + ", path = " + path);
        long startTime = System.currentTimeMillis();

        try {
            ZipEntry entry;
            ZipInputStream zin = new ZipInputStream(new FileInputStream(file));
            BufferedInputStream bin = new BufferedInputStream(zin);
            BufferedOutputStream bout = null;
            try {
                // a directory entry makes its directory; extraction goes on with the next entry
                while ((entry = zin.getNextEntry()) != null) {
                    File fout = new File(path, entry.getName());
                    // new File(path, ".") canonicalizes to path itself, so an entry such as "../x"
                    // that resolves above it throws. The IOException is caught below and the
                    // method returns false.
                    if (!isInsideDir(new File(path, "."), fout)) {
                        throw new IOException("zip entry outside target directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        fout.mkdirs();
                        continue;
                    }
                    // Creates any missing parent directories, because zips may list a file without
                    // listing its directories first.
                    if (!fout.exists()) {
                        (new File(fout.getParent())).mkdirs();
                    }
                    FileOutputStream out = new FileOutputStream(fout);
                    bout = new BufferedOutputStream(out);
                    int b;
                    // bin wraps zin, which returns -1 at the end of the current entry, so this
                    // loop copies exactly one entry per pass.
                    while ((b = bin.read()) != -1) {
                        bout.write(b);
                    }
                    bout.close();
                    out.close();
                    LogUtil.d(TAG, fout + " unzip success");
                }
                bin.close();
                zin.close();
                long endTime = System.currentTimeMillis();
                LogUtil.d(TAG, "unzip cost " + (endTime - startTime) + " ms");
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the streams again on every path, including after an IOException partway
                // through an entry. closeSilent ignores null and prints any close error.
                closeSilent(bout);
                closeSilent(zin);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        long endTime = System.currentTimeMillis();
        LogUtil.d(TAG, "unzip cost " + (endTime - startTime) + " ms");
        return false;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/model2" from passing as inside
        // "/data/model".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.startsWith(base);
    }

    /**
     * Does nothing for an empty path or a missing file. The result of delete is not reported.
     */
    public static void deleteFile(String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes every file under dir recursively, or dir itself when it is a plain file. Directories
     * are emptied but not deleted themselves, and any exception is printed.
     */
    public static void deleteAllFiles(String dir) {
        LogUtil.d(TAG, "deleteAllFiles");
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        try {
            File file = new File(dir);
            if (file.exists() && file.isDirectory()) {
                File[] fileList = file.listFiles();
                if (fileList != null) {
                    for (File subFile : fileList) {
                        if (subFile.exists() && subFile.isDirectory()) {
                            deleteAllFiles(subFile.getAbsolutePath());
                        } else if (subFile.exists()) {
                            LogUtil.d(TAG, "delete file = " + subFile.getAbsolutePath());
                            deleteFile(subFile.getAbsolutePath());
                        }
                    }
                }
            } else if (file.exists() && !file.isDirectory()) {
                deleteFile(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a possibly null Closeable and prints any error instead of throwing. It behaves the
     * same as closeSilent.
     */
    public static void closeSlient(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static boolean isNeedUpdate(String curVersion, String updateVersion, String updateMd5, String oldMd5) {

        LogUtil.d(TAG, "isNeedUpdate");
        if (TextUtils.isEmpty(updateVersion)) {
            LogUtil.e(TAG, "updateVersion is empty");
            return false;
        }
        if (TextUtils.isEmpty(curVersion)) {
            LogUtil.e(TAG, "curVersion is empty");
            return false;
        }
        try {
            // Versions with fewer than four parts, or a non-numeric fourth part, throw here and
            // end up returning false.
            int oldV = Integer.parseInt(curVersion.split("\\.")[3]);
            int updateV = Integer.parseInt(updateVersion.split("\\.")[3]);
            if (oldV == updateV) {
                if (TextUtils.isEmpty(updateMd5)) {
                    return false;
                }
                return !updateMd5.equals(oldMd5);
            } else {
                if (oldV >= updateV) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public static boolean isVersionMatch(String curVersion, String updateVersion) {

        LogUtil.d(TAG, "isVersionMatch");
        if (TextUtils.isEmpty(updateVersion)) {
            LogUtil.e(TAG, "updateVersion is empty");
            return false;
        }
        if (TextUtils.isEmpty(curVersion)) {
            LogUtil.e(TAG, "curVersion is empty");
            return false;
        }
        try {
            int oldV = Integer.parseInt(curVersion.split("\\.")[3]);
            int updateV = Integer.parseInt(updateVersion.split("\\.")[3]);
            if (oldV == updateV) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the current fourth component is strictly smaller. Empty input and parse
     * errors give false.
     */
    public static boolean isCurVersionLess(String curVersion, String updateVersion) {
        LogUtil.d(TAG, "isCurVersionLess");
        if (TextUtils.isEmpty(updateVersion)) {
            LogUtil.e(TAG, "updateVersion is empty");
            return false;
        }
        if (TextUtils.isEmpty(curVersion)) {
            LogUtil.e(TAG, "curVersion is empty");
            return false;
        }
        try {
            int oldV = Integer.parseInt(curVersion.split("\\.")[3]);
            int updateV = Integer.parseInt(updateVersion.split("\\.")[3]);
            LogUtil.d(TAG, "curVersion = " + oldV + ", updateV = " + updateV);
            if (oldV < updateV) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "parse error");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Masks credentials before logging. Each "Bearer" with up to 70 following characters on the
     * same line, and each "BDUSS" with up to 180, becomes "***". For example, "auth: Bearer abc"
     * becomes "auth: ***".
     */
    public static String hideToken(String res) {
        if (TextUtils.isEmpty(res)) {
            return "";
        }
        return res.replaceAll("(Bearer.{0,70})|(BDUSS.{0,180})", "***");
    }

    /**
     * second.length is read before the null handling in the three-argument form, so second must
     * not be null here.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        return concat(first, second, second.length);
    }

    /**
     * Joins first with the first secondLength bytes of second. If either array is null, the other
     * array itself is returned, uncopied and with secondLength ignored.
     */
    public static byte[] concat(byte[] first, byte[] second, int secondLength) {
        if (first == null && second == null) {
            return null;
        }
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // copyOf pads first with zeros up to the new length, and arraycopy then fills that tail.
        // For example, lengths 3 and 5 with secondLength 2 give a 5-byte result.
        byte[] result = Arrays.copyOf(first, first.length + secondLength);
        System.arraycopy(second, 0, result, first.length, secondLength);
        return result;
    }

    /**
     * result starts as null, so the first element comes back as the same array and later ones are
     * appended. With no arguments, the result is null.
     */
    public static byte[] concat(byte[]... data) {
        byte[] result = null;
        for (int i = 0; i < data.length; i++) {
            result = concat(result, data[i]);
        }
        return result;
    }

    /**
     * 初始化清空传进来的文件
     *
     */
    public static void clearOutFile(String outFile) {
        // A null or empty name is skipped.
        if (outFile == null || "".equals(outFile)) {
            return;
        }
        OutputStream ots = null;
        try {
            // Opening without the append flag truncates an existing file to zero length or creates
            // a new one. Writing the empty string adds nothing.
            ots = new FileOutputStream(outFile);
            String txt = "";
            ots.write(txt.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ots != null) {
                try {
                    ots.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ots = null;
            }
        }

    }

    /**
     * Null-tolerant close that prints any exception instead of throwing.
     */
    public static void closeSilent(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every other 2-byte unit of originPcmFile onto the end of destPcmFile. For interleaved
     * units A0 B0 A1 B1, type 0 writes A0 A1 and type 1 writes B0 B1. Returns 1 on success and 0
     * after any exception.
     */
    public static int convertDoubleAudios(String originPcmFile, String destPcmFile, int destPcmType) {

        int ret = 0;
        FileOutputStream outputStream = null;
        FileInputStream inputStream = null;

        try {
            int count = 0;
            File file = new File(destPcmFile);
            inputStream = new FileInputStream(originPcmFile);
            outputStream = new FileOutputStream(file, true);
            byte[] data = new byte[2];
            int num = 0;
            // 如果生成单通道音频，就要去除通道1
            if (destPcmType == 1) {
                // Dropping the first unit moves the even positions that the loop keeps onto the
                // other channel.
                inputStream.read(data);
            }

            while ((count = inputStream.read(data)) > 0) {
                // num counts 2-byte units read, so only even-numbered units are written.
                if (num % 2 == 0) {
                    // A failed write ends the conversion as failed (0).
                    outputStream.write(data);
                }
                num++;
            }
            Log.i("convertDoubleAudios", "success!");
            inputStream.close();
            inputStream = null;
            closeSlient(outputStream);
            ret = 1;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("convertDoubleAudios", "fail!");
        } finally {
            closeSlient(inputStream);
            closeSlient(outputStream);
        }
        return ret;
    }

    /**
     * Reads the file in 1024-byte blocks and passes each block to SigCommManager to get a tag,
     * which it logs. Returns 1 once the whole file has been read and 0 if opening or reading
     * throws. The tags do not change the result.
     */
    public static int parseAudioSeq(String audioFile, int isclientAudio) {
        int ret = 0;
        FileInputStream inputStream = null;

        try {
            isclientAudio = 0;
            inputStream = new FileInputStream(audioFile);
            int count = 0;

            byte[] data = new byte[1024];
            // skip the 4-byte header of client audio
            if (isclientAudio > 0) {
                byte[] data1 = new byte[4];
                count = inputStream.read(data1);
            }

            int sig = -1;
            boolean splitAudio = false;
            while ((count = inputStream.read(data)) > 0) {
                sig = SigCommManager.getInstance().getTagFromPCM(data);
                Log.d("parseAudioSeq", "sig=" + sig);
                if(sig==116)
                {
                    splitAudio = true;
                }
            }
            Log.d("parseAudioSeq", "success!");
            inputStream.close();
            inputStream = null;
            ret = 1;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("parseAudioSeq", "fail!");
        } finally {
            closeSlient(inputStream);
        }
        return ret;

    }

    /**
     * Interleaves 2-byte units from the left and right files onto the end of destPcm as L0 R0 L1
     * R1. Returns 1 on success and 0 after any exception.
     */
    public static int createDoubleAudios(String pcmFileLeft, String pcmFileRight, String destPcm) {

        int ret = 0;
        FileOutputStream outputStream = null;
        FileInputStream inputStream1 = null, inputStream2 = null;

        try {
            int count1 = 0;
            int count2 = 0;
            File file1 = new File(pcmFileLeft);
            inputStream1 = new FileInputStream(file1);
            File file2 = new File(pcmFileRight);
            inputStream2 = new FileInputStream(file2);
            outputStream = new FileOutputStream(destPcm, true);
            byte[] data1 = new byte[2],data2 = new byte[2];
            // Stops when either file runs out. Because && short-circuits, a left unit that is read
            // when the right file is already exhausted is dropped. For example, left with 3 units
            // and right with 2 writes four units.
            while ((count1 = inputStream1.read(data1)) > 0 && (count2 = inputStream2.read(data2)) > 0) {

                // A failed write ends the interleaving as failed (0).
                outputStream.write(data1);
                outputStream.write(data2);
            }
            Log.i("createDoubleAudios", "success!");
            inputStream1.close();
            inputStream1 = null;
            inputStream2.close();
            inputStream2 = null;
            closeSlient(outputStream);
            ret = 1;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("createDoubleAudios", "fail!");
        } finally {
            closeSlient(inputStream1);
            closeSlient(inputStream2);
            closeSlient(outputStream);
        }
        return ret;
    }

    /**
     * Reads the whole file into one buffer sized by File.length and decodes it with the platform
     * default charset.
     */
    public static String readToString(String fileName) {
        File file = new File(fileName);
        Long fileLength = file.length();
        // A missing file has length 0, so after the not-found log the method returns "".
        byte[] fileContent = new byte[fileLength.intValue()];
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            inputStream.read(fileContent);
            inputStream.close();
        } catch (FileNotFoundException e) {
            Log.i(TAG, "file not found !");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A single read call fills the buffer, and any bytes it leaves unfilled stay zero.
        return new String(fileContent);

    }

    /**
     * Joins the values with ", " and then drops the final separator, so {1.0f, 2.5f} gives "1.0,
     * 2.5". A null or empty array gives "".
     */
    public static String arrayToString(float[] array) {
        if (array == null || array.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        for (float value : array) {
            sb.append(value).append(", ");
        }

        if (sb.length() < 3) {
            return "";
        }
        return sb.substring(0, sb.length() - 2);
    }
    /**
     * Returns the cached Application, or finds it through
     * ActivityThread.currentActivityThread().getApplication() by reflection. It never returns null
     * and throws NullPointerException when the lookup fails.
     */
    public static synchronized Application getApp() {
        if (sApplication != null) {
            return sApplication;
        }
        try {
            // Reflection is used because ActivityThread is not public Android API.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object at = activityThread.getMethod("currentActivityThread").invoke(null);
            Object app = activityThread.getMethod("getApplication").invoke(at);
            if (app == null) {
                throw new NullPointerException("u should init first");
            }
            sApplication = (Application) app;
            return sApplication;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a reflective failure has been printed, so both failure paths end in
        // the same exception.
        throw new NullPointerException("u should init first");
    }
}
