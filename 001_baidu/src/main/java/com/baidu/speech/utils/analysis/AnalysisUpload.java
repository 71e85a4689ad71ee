/*
 * Uploads analysis logs for the speech SDK over HTTPS and keeps the permissions the server grants
 * for those uploads. checkIsUpload queues a probe on a single background thread that posts a
 * 5-byte empty payload. httpRequest parses each JSON line of the reply into the upload, debug and
 * trace flags and switches tracing to match. dataCallBack then uses those flags to decide whether
 * a real log buffer is sent, advancing the shared log id first. Both paths build the same headers
 * through buildHeader, and both need setContext to have been called, because the context feeds the
 * headers and the trace cache directory.
 */
package com.baidu.speech.utils.analysis;

import android.content.Context;

import com.baidu.speech.asr.ASREngine;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Policy;
import com.baidu.speech.utils.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class AnalysisUpload {
    private static final String TAG = "AnalysisUpload";

    private static final String KEY_CUID = "uid";
    private static final String KEY_SDK_VERSION = "sdk-version";
    private static final String KEY_APP_NAME = "appname";
    private static final String KEY_OS = "os";
    private static final String KEY_REAL = "real";
    private static final String KEY_LOG_ID = "log-id";
    private static final String KEY_DATA_COLLECT_VERSION = "data-collect-version";
    private static final String KEY_PID_TYPE = "pid-type";
    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * Connect and read timeouts in milliseconds, so a stalled server fails the request after about
     * five seconds per stage instead of blocking the worker thread or the caller.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    /**
     * Base endpoint. Every request appends a fresh random UUID after log_sn=, so each upload
     * carries its own serial. Because the field is static, setUrl changes it for every instance.
     */
    public static String ANALYSISURL = "https://upload.example/slp/upload_monitor?log_sn=";
    public static AnalysisUpload analysisUpload;

    private Context context;
    private String uploadVersion = "";

    private ExecutorService mThreadExecutor;

    /**
     * Sequence number sent as the log-id header. setLogId advances it before each data upload; the
     * permission probe sends the current value without advancing it.
     */
    private int LogId = 0;
    /**
     * All three flags start false and change only from a server reply, so dataCallBack refuses
     * uploads until some request has received one.
     */
    private boolean uploadPermission = false;
    private boolean debugPermission = false;
    private boolean tracePermission = false;

    public AnalysisUpload() {
        mThreadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Creates the shared instance lazily on the first call and returns that same object
     * afterwards, so callers share its permissions and log id.
     */
    public static AnalysisUpload getInstance() {
        if (analysisUpload == null) {
            analysisUpload = new AnalysisUpload();
        }

        return analysisUpload;
    }

    public void setUrl(String url) {
        ANALYSISURL = url;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Values from Policy, Utility and the version string are URL-encoded as UTF-8 before they go
     * into headers. If any step throws, the error is logged and the map is returned holding only
     * the entries added before the failure.
     */
    private Map<String, String> buildHeader(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        try {
            headers.put(KEY_CUID, URLEncoder.encode(Policy.uid(context), "utf-8"));
            headers.put(KEY_SDK_VERSION, URLEncoder.encode(Utility.getSdkVersion(), "utf-8"));
            headers.put(KEY_APP_NAME, URLEncoder.encode(Utility.getPackageName(context), "utf-8"));
            headers.put(KEY_OS, URLEncoder.encode(Utility.getOS(), "utf-8"));
            AnalysisInterceptor.getInstance();
            headers.put(KEY_REAL, "1");
            headers.put(KEY_LOG_ID, getLogId());
            // The version is read from ConfigUtil only while none is set, so a value given through
            // setUploadVersion takes precedence and is kept.
            if (null == uploadVersion || "".equals(uploadVersion)) {
                uploadVersion = ConfigUtil.getAnalyVersion();
            }

            LogUtil.i(TAG, "uploadVersion = " + uploadVersion);
            headers.put(KEY_DATA_COLLECT_VERSION, URLEncoder.encode(uploadVersion, "utf-8"));
            headers.put(CONTENT_TYPE, "application/octet-stream");
            headers.put(KEY_PID_TYPE, "asr");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "buildHeader error: " + e.getMessage());
        }

        return headers;
    }

    public  void setUploadVersion(String version) {
        LogUtil.i(TAG, "setUploadVersion = " + version);
        uploadVersion = version;
    }

    /**
     * Returns 2 when the server answers HTTP 200. It returns 4 for any other status, for any
     * exception, and for a payload that is null or shorter than 5 bytes.
     */
    private int httpRequest(String url, Map<String, String> headers, byte[] postData, boolean forcePost) {
        int httpCode = 0;
        // Per request: the permission probe and dataCallBack run on different threads.
        HttpURLConnection connection = null;

        // The payload starts with a one-byte type and a four-byte little-endian length, so at
        // least 5 bytes are needed to read that header.
        if (null != postData && postData.length >= 5) {
            try {
                int contentLen = 0;
                // Rebuilds the length from bytes 1 to 4, low byte first. The masks and the
                // unsigned shift keep the sign bits of negative bytes out. Example: bytes 0x10,
                // 0x02, 0x00, 0x00 give 0x0210 = 528. The value is only logged.
                contentLen = postData[1] & 0xff;
                contentLen |= (postData[2] << 8) & 0xff00;
                contentLen |= (postData[3] << 24) >>> 8;
                contentLen |= (postData[4] << 24);
                LogUtil.i(TAG, "httpRequest postData len:" + postData.length + ", type: " + postData[0] + ", content len：" + contentLen);
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                // A chunk length of 0 selects the default chunk size, so the body is streamed
                // without a fixed Content-Length.
                connection.setChunkedStreamingMode(0);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }

                OutputStream mUploadOutputStream = new DataOutputStream(connection.getOutputStream());
                mUploadOutputStream.write(postData);
                mUploadOutputStream.flush();
                mUploadOutputStream.close();
                // Reading the status completes the send. An error status makes getInputStream
                // throw below; that lands in the catch blocks with httpCode already recorded.
                httpCode = connection.getResponseCode();
                LogUtil.i(TAG, "httpRequest response " + httpCode);

                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String respond = "";
                // Each non-empty line must be a JSON object. Its flags overwrite all three
                // permissions, with a missing key counting as false. The interceptor data is then
                // re-initialised and tracing switched to match, using the context's cache
                // directory. A line that is not valid JSON throws and skips the rest of the reply.
                while ((respond = reader.readLine()) != null) {
                    if (respond.length() > 0) {
                        LogUtil.i(TAG, "httpRequest response " + respond + ":" + url);
                        JSONObject permissions = new JSONObject(respond);
                        boolean uploadPermission = permissions.optBoolean("upload_permission", false);
                        boolean debugPermission = permissions.optBoolean("debug_permission", false);
                        boolean traceSwitch = permissions.optBoolean("trace_permission");
                        setUploadPermission(uploadPermission);
                        setDebugPermission(debugPermission);
                        tracePermission = traceSwitch;
                        AnalysisInterceptor.getInstance().externInitLocalAsrWpData();
                        TraceManager.getInstance().enableTrace(traceSwitch, context.getCacheDir().getPath());
                    }
                }
                if (null != connection) {
                    connection.disconnect();
                }
                reader.close();
                inputStream.close();
            } catch (SocketTimeoutException e) {
                LogUtil.i(TAG, "SocketTimeoutException: " + e.toString());
                e.printStackTrace();
            } catch (SSLException e) {
                LogUtil.i(TAG, "SSLException: " + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                LogUtil.i(TAG, "Exception: " + e.toString());
                e.printStackTrace();
            } finally {
                if (null != connection) {
                    connection.disconnect();
                }
            }

            if (httpCode == HttpURLConnection.HTTP_OK) {
                return 2;
            } else {
                return 4;
            }
        } else {
            LogUtil.e(TAG, "httpRequest postData is error");
            return 4;
        }
    }

    /**
     * Queues the permission probe on the single worker thread and returns true at once, before any
     * reply arrives. Probes run one after another in submission order.
     */
    public boolean checkIsUpload() {
        mThreadExecutor.execute(uploadPermissions);
        return true;
    }

    private Runnable uploadPermissions = new Runnable() {
        @Override
        public void run() {
            Map<String, String> headers = buildHeader(context);
            String url = ANALYSISURL + UUID.randomUUID().toString();
            // Five zero bytes pass the length check in httpRequest and decode as type 0 with
            // content length 0, so this request only fetches permissions.
            byte[] data = new byte[5] ;

            // 这里使用阻塞请求的方式.
            httpRequest(url, headers, data, true);
        }
    };

    public void setUploadPermission(boolean uploadPermission) {
        this.uploadPermission = uploadPermission;
    }

    public boolean getUploadPermission() {
        return this.uploadPermission;
    }

    /**
     * Sends one log buffer synchronously on the caller's thread. It returns -12 without sending
     * while ASREngine reports it is working, and 1 when neither upload nor trace permission is
     * granted. Otherwise it returns httpRequest's 2 or 4, or -11 if an exception escapes.
     */
    public int dataCallBack(int log_type, byte[] data, final int len, boolean is_last) {
        int errorCode = 0;
        if (ASREngine.isWorking()) {
            errorCode = -12;
            LogUtil.d(TAG, "asr is working errorCode: %d", errorCode);
            return errorCode;
        }

        try {
            if (uploadPermission || tracePermission) {
                // The log id is advanced before the headers are built, so this upload carries the
                // new value.
                setLogId();
                Map<String, String> headers = buildHeader(context);
                String url = ANALYSISURL + UUID.randomUUID().toString();

                errorCode = httpRequest(url, headers, data, true);
            } else {
                // 做个简单判断，如果平台判断返回为false，是不能上传的
                return 1;
            }
        } catch (Exception e) {
            errorCode = -11;
            e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
        }

        return errorCode;
    }

    public void setDebugPermission(boolean debugPermission) {
        this.debugPermission = debugPermission;
    }

    /**
     * Debug access counts only when upload permission is also granted.
     */
    public boolean getDebugPermission(){
       return uploadPermission && debugPermission;
    }

    /**
     * Counts up to 0x10000, then wraps to 0 on the next call: 65535 becomes 65536, and the call
     * after that resets it to 0.
     */
    private void setLogId() {
        if (LogId > 0xffff) {
            LogId = 0;
        } else {
            LogId += 1;
        }
    }

    public String getLogId() {
        return LogId + "";
    }
}
