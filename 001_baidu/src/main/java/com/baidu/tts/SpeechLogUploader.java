/*
 * Uploads TTS log files to a log collection server on a dedicated "BDS_LOG_UPLOADING" handler
 * thread. uploadLogs lists the *.log files, sorts them and queues each one as a LogSlot message.
 * The handler runs doUpload for each slot in queue order. doUpload opens a fresh UploadConnection
 * with a new serial number and sends a parameter packet, then the zlib-compressed file in
 * 1024-byte chunks, then an end packet, and reports the outcome through UploadCallback. Every
 * packet is framed by buildPacket.
 */
package com.baidu.tts;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speech.utils.CFun;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechLogUploader {

    /**
     * Created by uploadLogs on first use and not replaced afterwards, so the pid and callback from
     * that first config stay in use.
     */
    private static SpeechLogUploader uploader;

    private int pid;
    private final HandlerThread thread;
    private final Handler handler;
    private UploadConnection connection;
    private final UploadCallback callback;

    public SpeechLogUploader(int pid, UploadCallback callback) {
        this.pid = pid;
        this.callback = callback;
        thread = new HandlerThread("BDS_LOG_UPLOADING");
        thread.start();
        // Message 195 carries a LogSlot to upload and message 411 closes the current connection;
        // other codes are ignored.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 195: {
                        doUpload((LogSlot) msg.obj);
                        break;
                    }
                    case 411: {
                        closeConnection();
                        break;
                    }
                }
            }
        };
    }

    /**
     * Uploads the log files (*.log) in the TTS directory, one after another, to the log collection
     * server that the config's LOG_COLLECTION_URL names. A file the server took is deleted; one it
     * did not take stays for the next call.
     */
    public static synchronized void uploadLogs(TtsConfig config) {
        ServerUrl.LOG_COLLECTION_SERVER.setUrl(config.getLogCollectionUrl());
        // Only the top level of the TTS directory is scanned; listFiles returns null when the path
        // is not a readable directory, and then nothing is queued.
        File[] files = new File(TtsFileUtils.getTtsDirectory()).listFiles((dir, name) -> name.endsWith(".log"));
        if (files == null) {
            return;
        }
        if (uploader == null) {
            // The file is deleted only on state 0; every failure state leaves it for a later
            // uploadLogs call, and nothing here queues it again.
            uploader = new SpeechLogUploader(config.getOnlineParams().getProductId(), (state, bytes, msg, logSlot) -> {
                LoggerProxy.i("UploadSpeechLogTag", "result " + state + " " + msg + " " + logSlot);
                if (state == 0) {
                    new File(logSlot.getFileName()).delete();
                }
            });
        }
        // File ordering is by path name, so slot indexes follow name order: a.log gets 0 and b.log
        // gets 1. All slots are posted with no delay and run one at a time on the handler thread.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            LogSlot slot = new LogSlot(i);
            slot.setFileName(files[i].getPath());
            uploader.scheduleUpload(slot, 0);
        }
    }

    /**
     * An earlier connection is closed first so that each file gets its own connection; the sn goes
     * into the query string and again into the parameter packet.
     */
    private void connectWithSn(String sn) {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        connection = new UploadConnection("UploadSpeechLogTag");
        String server = ServerUrl.LOG_COLLECTION_SERVER.getUrl();
        UploadConnection.Params params = new UploadConnection.Params().setUrl(server + "?sn=" + sn);
        LoggerProxy.d("UploadSpeechLogTag", "startConnect, sn:" + sn + " " + server);
        connection.connect(params);
    }

    private void closeConnection() {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Result states: -3 for a null slot, -1 for a missing file, -2 for an open or read failure or
     * a failed finish, -4 for a failed chunk send, and 0 for success with the uncompressed byte
     * count.
     */
    private void doUpload(LogSlot logSlot) {
        if (logSlot == null) {
            callback.onUploadResult(-3, 0, "暂时没有可上传日志!", null);
            return;
        }
        String filePath = logSlot.getFileName();
        File file = new File(filePath);
        if (!file.exists()) {
            callback.onUploadResult(-1, 0, "文件不存在!", null);
            return;
        }
        String sn = UUID.randomUUID().toString();

        connectWithSn(sn);
        sendParams(logSlot, sn);

        int len = 0;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onUploadResult(-2, 0, "IO异常，即将重试！", logSlot);
            return;
        }

        // Each chunk is compressed on its own and framed as a type-11 packet; when reads fill the
        // buffer, a 2500-byte file is read as 1024, 1024 and 452 bytes and sent as three packets.
        int readLen = 1024;
        byte[] buffer = new byte[readLen];
        try {
            while (true) {
                try {
                    int read = fis.read(buffer, 0, readLen);
                    if (read <= 0) {
                        break;
                    }
                    byte[] readBytes;
                    // A short final read is copied to its exact length so that stale bytes left in
                    // the buffer are not passed to ZlibUtil.compress.
                    if (read == readLen) {
                        readBytes = ZlibUtil.compress(buffer);
                    } else {
                        byte[] validBuffer = new byte[read];
                        System.arraycopy(buffer, 0, validBuffer, 0, read);
                        readBytes = ZlibUtil.compress(validBuffer);
                    }
                    byte[] sendBytes = buildPacket(readBytes, (byte) 11);
                    int result = connection.send(sendBytes);
                    if (result != 0) {
                        LoggerProxy.i("UploadSpeechLogTag", "send falied");
                        callback.onUploadResult(-4, 0, "网络异常，即将重试!", logSlot);
                        return;
                    }
                    len += read;
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onUploadResult(-2, 0, "IO异常，即将重试！", logSlot);
                    return;
                }
            }
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A type-5 packet with no payload closes the data; success is then decided by finish()
        // returning 0.
        byte[] sendBytes = buildPacket(null, (byte) 5);
        connection.send(sendBytes);

        if (connection.finish() == 0) {
            callback.onUploadResult(0, len, "上传成功!", logSlot);
        } else {
            callback.onUploadResult(-2, 0, "网络异常，即将重试!", logSlot);
        }
        LoggerProxy.i("UploadSpeechLogTag", "submit end");
    }

    /**
     * Frame layout is a 4-byte little-endian length, one type byte, then the payload. The length
     * counts the type byte plus the payload: a 10-byte payload gives a 15-byte frame with length
     * 11, and a null payload gives 5 bytes with length 1.
     */
    private byte[] buildPacket(byte[] data, byte type) {
        int dataLen = data == null ? 0 : data.length;
        int sndLen = dataLen + 5;
        byte[] sendBytes = new byte[sndLen];
        byte[] dataLenBytes = CFun.intToByteArray(dataLen + 1, ByteOrder.LITTLE_ENDIAN);
        System.arraycopy(dataLenBytes, 0, sendBytes, 0, 4);
        byte[] typeBytes = new byte[]{type};
        System.arraycopy(typeBytes, 0, sendBytes, 4, 1);
        if (data != null) {
            System.arraycopy(data, 0, sendBytes, 5, dataLen);
        }
        return sendBytes;
    }

    /**
     * Returns the connection's send result, or -1 if no parameter bytes were built.
     */
    private int sendParams(LogSlot logSlot, String sn) {
        LoggerProxy.d("UploadSpeechLogTag", "sendParams");
        byte[] uploadParams = buildUploadParams(logSlot.getIndex(), sn);
        if (uploadParams != null) {
            byte[] uploadData = buildPacket(uploadParams, (byte) 1);
            return connection.send(uploadData);
        }
        return -1;
    }

    /**
     * The JSON holds type 11, pid, cuid, sn, the SDK version and the slot index, and getBytes
     * encodes it with the platform default charset.
     */
    private byte[] buildUploadParams(int logIndex, String sn) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", 11);
            jsonObject.put("pid", pid);
            String cuid = CuidManager.getInstance().getCuid();
            jsonObject.put("cuid", cuid);
            jsonObject.put("sn", sn);
            jsonObject.put("version", "6.2.4.8907490");
            jsonObject.put("log_index", logIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String params = jsonObject.toString();
        LoggerProxy.d("UploadSpeechLogTag", "upload param = " + params);
        return params.getBytes();
    }

    /**
     * Drops queued messages, stops the looper and waits up to one second for the thread to end.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        thread.getLooper().quit();
        thread.interrupt();
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The delay is in milliseconds. Messages run in order on one thread, so two uploads never
     * overlap.
     */
    public void scheduleUpload(LogSlot slot, int delay) {
        Message message = Message.obtain(handler);
        message.obj = slot;
        message.what = 195;
        handler.sendMessageDelayed(message, delay);
    }

    interface UploadCallback {
        void onUploadResult(int state, int bytes, String msg, LogSlot logSlot);
    }
}
