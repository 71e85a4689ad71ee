/*
 * Uploads local files to BOS object storage on a dedicated background thread and reports each
 * result to one optional listener. The lazily created singleton builds its BOS client only when
 * the SDK debug raw switch is on, and takes bucket and key overrides from that switch. Callers
 * must call prepareUpload first to start the thread. addUploadFiles and retryUpload then queue
 * UploadSlot messages that uploadInternal handles one at a time, and stopUpload drops queued work
 * and ends the thread. mIsUploading gates these entry points, so slots added before prepareUpload
 * or after stopUpload are ignored.
 */
package com.baidu.speech.debug;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speech.upload.SwitchPersistence;
import com.baidu.speech.utils.LogUtil;
import com.baidubce.BceClientException;
import com.baidubce.BceServiceException;
import com.baidubce.Protocol;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.PutObjectResponse;

import java.io.File;

public class BosUploader {

    private static final String TAG = "BosUploader";

    /**
     * Message codes for the handler; only BOS_UPLOAD_START triggers work, while BDS_UPLOAD_RETRY
     * falls through to the no-op default branch.
     */
    private static final int BOS_UPLOAD_START = 10001;
    private static final int BDS_UPLOAD_RETRY = 10002;


    /**
     * Defaults kept when the switch leaves a field empty; endPoint is never read from the switch
     * and changes only through setEndPoint.
     */
    private String bucketName = "sdk-raw-audio-log";
    private String ak = "YOUR_ACCESS_KEY";
    private String sk = "YOUR_SECRET_KEY";
    private String endPoint = "bj.bcebos.com";

    private BosClient mClient;
    private File mFile;

    private boolean mIsUploading = false;

    private uploadListiner mListener;

    private HandlerThread mThread;
    private Handler mHandler;


    private final BosClientConfiguration mClientConfig = new BosClientConfiguration();

    interface uploadListiner {
        void onUploadResult(int status, UploadSlot slot);
    }

    /**
     * Holder idiom: INSTANCE is created, and initUpload run, the first time getInstance is called,
     * and class initialization makes that happen once.
     */
    private static class BosUploaderHolder {
        private static final BosUploader INSTANCE = new BosUploader();
    }

    public static BosUploader getInstance() {
        return BosUploaderHolder.INSTANCE;
    }

    private BosUploader() {
        initUpload();
    }

    public void setUploadListener(BosUploader.uploadListiner listener) {
        mListener = listener;
    }

    public void removerUploadListener() {
        mListener = null;
    }

    /**
     * A client already built (the debug switch was on at construction) is built anew with it.
     */
    public void setEndPoint(String ep) {
        endPoint = ep;
        if (mClient != null) {
            mClientConfig.setEndpoint(endPoint);
            mClient = new BosClient(mClientConfig);
        }
    }

    private void initUpload() {
        SwitchPersistence.SwitchBeam beam = SwitchPersistence.getInstance().getSwitch(SwitchPersistence.SW.SW_SDK_DEBUG_RAW);
        // With no switch, or a value other than 1, the method leaves mClient as it was, so a null
        // client later makes uploads report -1.
        if (beam == null || beam.value != 1) {
            return;
        }
        bucketName = beam.bucket.isEmpty() ? bucketName : beam.bucket;
        ak = beam.ak.isEmpty() ? ak : beam.ak;
        sk = beam.sk.isEmpty() ? sk : beam.sk;
        // The client uses HTTPS, and this same config object is reused by setEndPoint when it
        // rebuilds the client.
        mClientConfig.setProtocol(Protocol.HTTPS);
        mClientConfig.setCredentials(new DefaultBceCredentials(ak, sk));
        mClientConfig.setEndpoint(endPoint);
        // 设置连接超时
        mClientConfig.setConnectionTimeoutInMillis(5000);
        mClientConfig.setSocketTimeoutInMillis(30 * 1000);
        mClient = new BosClient(mClientConfig);
    }

    /**
     * A second call while running returns without making another thread. The Handler is bound to
     * the new thread's Looper, so handleMessage and uploadInternal run there, one message at a
     * time.
     */
    public void prepareUpload() {
        if (mIsUploading == true) {
            return;
        }
        mIsUploading = true;
        mThread = new HandlerThread("BosUploader");
        mThread.setName("BosUploader");
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case BOS_UPLOAD_START:
                        uploadInternal((UploadSlot) msg.obj);
                        break;
                    case BDS_UPLOAD_RETRY:
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Reports -1 to the listener when the file is missing, there is no client (debug raw switch
     * off) or any BCE error occurs; otherwise the HTTP status code.
     */
    private void uploadInternal(UploadSlot slot) {
        int ret = -1;
        try {
            File file = new File(slot.getFileName());
            String bosPath = slot.getUploadDir();
            LogUtil.d(TAG, "uploadFilePath: " + slot.getFileName(), "  bosPath: " + bosPath);
            // Retry client creation in case the switch was enabled after construction; if it is
            // still off, mClient stays null and the upload fails with -1.
            if (mClient == null) {
                initUpload();
            }
            if (mClient == null) {
                LogUtil.d(TAG, "no client, debug raw switch off!");
            } else if (file.exists()) {
                PutObjectResponse putObjectFromFileResponse = mClient.putObject(bucketName, bosPath, file);
                LogUtil.d(TAG, putObjectFromFileResponse.getETag());
                LogUtil.d(TAG, "status_code: " + putObjectFromFileResponse.getHttpResponse().getStatusCode());
                LogUtil.d(TAG, putObjectFromFileResponse.getServerCallbackReturnBody());
                ret = putObjectFromFileResponse.getHttpResponse().getStatusCode();
                // Only a 200 response deletes the local file, and only when the slot asks for
                // deletion; any other status leaves the file in place.
                if (ret == 200) {
                    if (slot.isNeedDelete()) {
                        file.delete();
                    }
                }
            } else {
                LogUtil.d(TAG, "file not exists!");
            }
        } catch (BceServiceException e) {
            LogUtil.d(TAG, "Error ErrorCode: " + e.getErrorCode());
            LogUtil.d(TAG, "Error RequestId: " + e.getRequestId());
            LogUtil.d(TAG, "Error StatusCode: " + e.getStatusCode());
            LogUtil.d(TAG, "Error Message: " + e.getMessage());
            LogUtil.d(TAG, "Error ErrorType: " + e.getErrorType());
        } catch (BceClientException e) {
            LogUtil.d(TAG, "Error Message: " + e.getMessage());
        }
        // Reads the listener into a local once, so a removerUploadListener call from another
        // thread between the null check and the call cannot cause a null dereference.
        uploadListiner listener = mListener;
        if (listener != null) {
            listener.onUploadResult(ret, slot);
        }
    }

    /**
     * Queues the slot with no delay; if the thread is not alive, the message is simply not sent.
     */
    public void addUploadFiles(UploadSlot slot) {
        if (!mIsUploading) {
            return;
        }
        slot.getFileName();
        Message msg = Message.obtain(mHandler);
        msg.what = BOS_UPLOAD_START;
        msg.obj = slot;
        if (mHandler != null && mThread != null && mThread.isAlive()) {
            mHandler.sendMessageDelayed(msg, 0);
        }
    }

    /**
     * Sends the same message code as addUploadFiles but delayed by 5000 ms, so a retry is handled
     * as an ordinary upload.
     */
    public void retryUpload(UploadSlot slot) {
        if (!mIsUploading) {
            return;
        }
        Message msg = Message.obtain(mHandler);
        msg.what = BOS_UPLOAD_START;
        msg.obj = slot;
        if (mHandler != null && mThread != null && mThread.isAlive()) {
            mHandler.sendMessageDelayed(msg, 5000);
        }
    }

    public void stopUpload() {
        if (!mIsUploading) {
            return;
        }
        mIsUploading = false;
        if (mHandler != null) {
            // Passing null removes every pending callback and message, so queued and delayed
            // uploads are dropped rather than run.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mThread != null) {
            // quit stops the looper, and join then waits for an upload already in progress to
            // finish; if join is interrupted, mThread keeps its reference.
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
}
