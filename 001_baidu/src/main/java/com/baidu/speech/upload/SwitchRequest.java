/*
 * Periodically posts a small JSON description of this client (pid, device id, a fresh UUID) to a
 * switch endpoint and passes any non-empty response body to SwitchPersistence.updateSwitch. config
 * stores pid and device id; enableAutoRequest starts a dedicated HandlerThread and sends the first
 * request at once, and each finished request schedules the next one 600000 ms later for as long as
 * auto request stays on. disableAutoRequest clears the flag, removes pending messages, aborts the
 * current connection through SwitchMaker.cancel and quits the looper. Network work runs on the
 * handler thread, and SwitchMaker keeps its open connection in a field that cancel reaches from
 * the calling thread.
 */
package com.baidu.speech.upload;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.NumUtil;
import com.baidu.speech.utils.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchRequest {

    private static final String TAG = SwitchRequest.class.getSimpleName();
    private static final int MSG_REQUEST_SWITCH = 100;  // 获得开关信息 周期任务
    private static final int PERIOD_TIME_MS = 600000;   // 请求开关的上传周期 10分钟
    /**
     * Mutable, and replaced by both setURL and setSwitchUrl; postData reads it at each request, so
     * a change takes effect from the next request.
     */
    private static String URL = "https://upl.baidu.com/v2_slp/gather/switch";
    private static volatile SwitchRequest instance = null;
    private  int mPid;
    public static SwitchRequest getInstance() {
        // Each call takes the lock before checking, and the volatile field makes the constructed
        // instance visible to later readers.
        synchronized(SwitchMaker.class) {
            if (instance == null) {
                instance = new SwitchRequest();
            }
        }

        return instance;
    }

    private SwitchMaker mSwitchMaker;
    private String mCuid;
    private boolean mAutoRequest;
    private HandlerThread mInternalThread;
    private InternalHandler mInternalHandle;

    private SwitchRequest() {
        mCuid = "";
        mSwitchMaker = new SwitchMaker();
    }

    public void config(Map<String ,String> params, Map<String, String> extParam) {
        // extParam may lack "device_id"; then mCuid is null, and JSONObject.put with a null value
        // removes the key, so the request body has no cuid.
        mPid = NumUtil.safeToInt(params.get("pid"));
        mCuid = extParam.get("device_id");

        LogUtil.i(TAG, "config pid :" + mPid + ", cuid:" + mCuid);
    }

    public static void setURL(String url) {
        URL = url;
    }

    public void enableAutoRequest() {
        LogUtil.d(TAG, "enableAutoRequest");
        // Same monitor as disableAutoRequest and the rescheduling block in doRequest.
        synchronized (this) {
            if(mAutoRequest) {
                LogUtil.i(TAG, "auto request is running");
                return;
            } else {
                // Each enable builds a new thread and handler, since disable has quit the looper
                // of the previous one.
                mInternalThread = new HandlerThread("switchRequest");
                mInternalThread.start();
                mInternalHandle = new InternalHandler(mInternalThread.getLooper());
                mAutoRequest = true;
                // Starts the chain: this message runs doRequest, which schedules every following
                // request itself.
                requestSwitch();
            }
        }
    }
    public void disableAutoRequest() {
        LogUtil.d(TAG, "disableAutoRequest");
        synchronized (this) {
            // Cleared first, so a doRequest finishing now sees false once it gets the lock and
            // does not schedule again.
            mAutoRequest = false;       // stop send
            if(mInternalHandle != null) {
                mInternalHandle.removeMessages(MSG_REQUEST_SWITCH);
            }
            // Runs on the caller's thread and closes the connection a running post may be using,
            // which makes that post fail and return an empty result.
            mSwitchMaker.cancel();      // stop post
            if (mInternalHandle != null) {
                // Pending messages are dropped, and the thread ends after any message it is
                // running.
                mInternalHandle.getLooper().quit();
            }
        }
    }
    /**
     * Returns without effect unless enableAutoRequest has run, because mInternalHandle exists only
     * after that.
     */
    public void requestSwitch() {
        if(mAutoRequest == false) {
            return ;
        }

        mInternalHandle.sendEmptyMessage(MSG_REQUEST_SWITCH);
    }

    private class InternalHandler extends Handler {

        public InternalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_REQUEST_SWITCH does anything; other message codes are ignored.
            super.handleMessage(msg);
            switch (msg.what) {
                case  MSG_REQUEST_SWITCH:
                    doRequest();
                    break;
                default :
                    break;
            }
        }
    }

    private void doRequest() {
        LogUtil.v(TAG, "doRequest pid :" + mPid + ", cuid:" + mCuid);
        // A new payload per request, so every post carries a new UUID as its sn.
        RequestPayload payload = new RequestPayload(mPid, mCuid);
        String result = mSwitchMaker.post(payload);
        // 响应中含有密钥，日志只记录长度
        LogUtil.d(TAG, "response result length :" + (result == null ? 0 : result.length()));
        // An empty string comes from a failed post as well as an empty body; either way the stored
        // switches stay as they are.
        if(result != null && !"".equals(result)) {
            SwitchPersistence.getInstance().updateSwitch(result);
        }

        // Locks the same monitor as enable/disable, so a reschedule cannot race with disable
        // clearing the flag. A request left on the thread of an earlier enable does not
        // reschedule on the new one, which runs its own chain.
        synchronized (this) {
            if(mAutoRequest == true && mInternalHandle.getLooper() == Looper.myLooper()) {
                mInternalHandle.sendEmptyMessageDelayed(MSG_REQUEST_SWITCH, PERIOD_TIME_MS);
            }
        }
    }

    public void setSwitchUrl(String url) {
        URL = url;
    }

    /**
     * Fields are package-private and read only by buildData and post.
     */
    private class RequestPayload {

        public RequestPayload(int pid, String cuid) {
            this.pid = pid;
            this.cuid = cuid;
            sn = UUID.randomUUID().toString();
            sdkVersion = "4.8.3.289";
        }

        int pid; // 日志pid
        String cuid = ""; // 日志cuid
        String sn = "";   //唯一标识字段，建议使用uuid生成
        String sdkVersion = ""; //日志输出sdk版本号
    }

    private class SwitchMaker {

        private static final String URL_SUFFIX = "?sn=";
        private static final int CONNECT_TIMEOUT = 5000;
        private static final int READ_TIMEOUT = 5000;
        private HttpURLConnection connection;
        /**
         * Body keys are pid, cuid, sn and version; the JSON text is encoded with the default
         * charset and sent as application/octet-stream.
         */
        private byte[] buildData(RequestPayload payload) {
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("pid", payload.pid);
                jsonParam.put("cuid", payload.cuid);
                jsonParam.put("sn", payload.sn);
                jsonParam.put("version", payload.sdkVersion);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String str = jsonParam.toString();
            LogUtil.d(TAG, "upload param = " + str);
            return str.getBytes();
        }

        public String post(RequestPayload payload) {
            return postData(buildData(payload), payload.sn);
        }


        /**
         * Each close sits in its own try, so a failure in one still lets disconnect run;
         * connection is set to null only once disconnect returns.
         */
        public void cancel() {
            LogUtil.d(TAG, "cancel post");
            if(connection != null) {
                try {
                    OutputStream outputStream = connection.getOutputStream();
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    InputStream inputStream = connection.getInputStream();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    connection.disconnect();
                    connection = null;
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LogUtil.d(TAG, "cancel post end");
        }

        /**
         * Empty data or an empty sn returns "" without opening any connection.
         */
        private String postData(byte[] data, String sn) {
            if (data == null || data.length == 0) {
                return "";
            }
            if (sn == null || "".equals(sn)) {
                return "";
            }
            // Drops any connection left by a previous call before this one replaces the field.
            cancel();
            connection = null;
            BufferedReader bufferedReader = null;
            StringBuilder result = new StringBuilder();
            long beginTime = System.currentTimeMillis();
            int responseCode = 0;
            LogUtil.d(TAG, "begin post " + sn + ", data length = " + data.length + ", url = " + URL);
            try {
                URL url = new URL(URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.connect();
                // HttpURLConnection returns the same stream on each getOutputStream call, so
                // write, flush and close act on one stream.
                connection.getOutputStream().write(data);
                connection.getOutputStream().flush();
                connection.getOutputStream().close();
                responseCode = connection.getResponseCode();

                // Anything other than 200 yields an empty string, and exceptions do the same (a body
                // read in part is dropped), so callers cannot tell failure apart from an empty body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    // readLine strips line breaks, so a multi-line body is joined into one string,
                    // which is fine for JSON.
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                } else {
                    LogUtil.e(TAG, "error response code = " + responseCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.setLength(0);
            } finally {
                LogUtil.v(TAG, "end post " + sn + ", time = " + (System.currentTimeMillis() - beginTime) + ", data length = " + data.length);
                // Disconnecting and clearing the field here leaves nothing for a later cancel to
                // close.
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                Util.closeSlient(bufferedReader);
            }
            return result.toString();
        }
    }
}
