/*
 * Keeps the latest server-sent upload switches in memory, keyed by switch type string, and mirrors
 * them to a Base64-encoded JSON file so the previous switches are ready as soon as the singleton
 * is built. The constructor creates the directory and loads that file, while updateSwitch parses a
 * fresh response and rewrites the file only after the parse succeeded. Each parsed entry replaces
 * the stored SwitchBeam of its type and is passed to the single observer registered for that type.
 * getSwitch reads the map, and both the upload proxy and getUserHandleDebug base their answers on
 * the SW_MULT_AUDIO_TRAIN and SW_MULT_AUDIO_DEBUG entries.
 */
package com.baidu.speech.upload;

import android.content.Context;

import com.baidu.speech.utils.Base64;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SwitchPersistence {
    private static final String TAG = SwitchPersistence.class.getSimpleName();

    // 开启该配置将持久化存储开关，便于在初始化时就可以利用上上次的开关来进行音频录制策略
    private static final boolean LOCAL_PERSISTENCE = true;
    /**
     * Evaluated once, when the class initializes, through Util.getApp(); the persisted file is
     * this directory plus FILE_NAME.
     */
    private static final String LOCAL_PERSISTENCE_PATH = Util.getApp()
            .getFilesDir().getPath()+"/baiduASR/";
    private static final String FILE_NAME = "persistence.sw";

    /**
     * Inner, non-static class, so each instance holds its enclosing SwitchPersistence;
     * parserResult builds one per JSON entry.
     */
    public class SwitchBeam {

        public SwitchBeam() {

        }
        public String type = "";
        public int value = 0; // 是否采集开关命中 0 表示不采集 1 表示采集
        public int interval = -1;   // 采集音频间隔, 以毫秒为单位 0 表示立即开始  -1 表示不采集
        public int number = 0;      // 上传线上识别结果用
        public String upload_policy = "once"; // 上传次数限制 默认一次  once 一次 sencond 多次
        public int max_upload_times = 1;     // 最大上传次数 默认只传一次
        public int debug_interval = 0; // debug扩展采集用， 音频采集间隔
        public int debug_duration = 0; // debug扩展采集用， 音频采集时长
        public String ak;  // debug扩展采集用
        public String sk; // debug扩展采集用
        public String bucket; // debug扩展采集用
        public String bos_path;  // debug扩展采集用
        public String dump_path = ""; // debug扩展数据dump到本地路径 ，用于自测 方便内部使用
    }


    public interface IUploadSwitch {
        /**
         * Description: 判断是否需要上传
         */
        public boolean isNeedUpload(Context context);

        /**
         * Description: 音频采集时间间隔
         */
        public int getInterval();
    }

    public interface SwitchOberiver {
        public void onChange(SwitchBeam beam);
    }


    /**
     * Each value string is both the "type" key in the switch JSON entries and the key of
     * mSwitchResult and mObservers.
     */
    public enum SW {
        SW_OFFLIE_UPL_RESULT("sw_offline_upl_result"),      // 是否上传线上结果 少量上传
        SW_OFFLIE_UPL_OPUS("sw_offline_upl_opus"),          // 是否采集opus数据 大量上传
        SW_OFFLIE_UPL_PCM("sw_offline_upl_pcm"),
        SW_SDK_LOG_DEBUG("sw_sdk_log_debug"),               // sdk调试的时候使用
        SW_MULT_AUDIO_DEBUG("sw_multi_hq_audio_debug"),     // 多路采集 debug扩展 少量上传
        SW_MULT_AUDIO_TRAIN("sw_multi_hq_audio"),           // 多路采集 quality采集 大量上传
        SW_OFFLINE_ICE_RESULT("sw_offline_ice_result"),     // 线上异常上传
        SW_5000_BEF_WAK("sw_5000_bef_wak"),                       // 唤醒前5秒
        SW_SDK_DEBUG_RAW("sw_sdk_debug_raw");               // 开启数据dump到本地 方便内部使用

        private final String value;

        private SW(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Checked on every proxied call: true answers from the switch map, false forwards to mTarget.
     */
    private boolean enableHook() {
        return true;
    }

    /**
     * Proxy for the target's interfaces. While enableHook() returns true, calls never reach the
     * target: answers come from the SW_MULT_AUDIO_TRAIN switch, Object's methods answer for the
     * proxy, and any other method returns 0.
     */
    public IUploadSwitch getUploadAudioMutilSwitchProxy(IUploadSwitch target) {
        // mTarget is one shared field, so a later call changes the target that every earlier proxy
        // forwards to when the hook is off.
        mTarget = target;
        // The proxy implements only the interfaces declared directly by the target's concrete
        // class; if IUploadSwitch is not among them, this cast throws ClassCastException.
        IUploadSwitch proxy = (IUploadSwitch) Proxy.newProxyInstance(
                target.getClass().getClassLoader(),
                target.getClass().getInterfaces(),
                new InvocationHandler() {
                    long time = 0;
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                        if(enableHook()) {
                            // Read afresh on each call, so a switch stored by updateSwitch shows
                            // up on the next isNeedUpload or getInterval.
                            SwitchBeam beam = getSwitch(SW.SW_MULT_AUDIO_TRAIN);

                            if(method.getName().equals("isNeedUpload")) {
                                if(beam == null) {
                                    LogUtil.d(TAG, "SW.SW_MULT_AUDIO_TRAIN beam null");
                                    return false;
                                }
                                else {
                                    LogUtil.d(TAG, "SW.SW_MULT_AUDIO_TRAIN value :" + beam.value);
                                    // For example, value 1 gives true, while 0 or any other number
                                    // gives false.
                                    return beam.value == 1;
                                }
                            } else if(method.getName().equals("getInterval")) {

                                if(beam == null) {
                                    LogUtil.d(TAG, "SW.SW_MULT_AUDIO_TRAIN beam null");
                                    // -1 matches the "do not collect" meaning of
                                    // SwitchBeam.interval.
                                    return -1;
                                }
                                else {
                                    LogUtil.d(TAG, "SW.SW_MULT_AUDIO_TRAIN interval :" + beam.interval);
                                    return beam.interval;
                                }
                            } else if(method.getDeclaringClass() == Object.class) {
                                // toString, equals and hashCode answer for the proxy itself.
                                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                            }
                            return 0;
                        } else {
                            // With the hook off every call, Object's methods included, goes to the
                            // current mTarget.
                            return method.invoke(mTarget, args);
                        }
                    }
                }
        );
        return proxy;
    }

    /**
     * One observer per type: registering again for the same switch replaces the earlier one.
     */
    public void regOnChangeLinstener(SW sw, SwitchOberiver ob) {
        mObservers.put(sw.getValue(), ob);
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that happen once.
     */
    private static class Holder {
        private static SwitchPersistence instance = new SwitchPersistence();
    }

    public static SwitchPersistence getInstance() {
        return Holder.instance;
    }


    private IUploadSwitch mTarget;
    private Map<String, SwitchBeam> mSwitchResult;
    private Map<String, SwitchOberiver> mObservers;
    /**
     * Maps must exist before persistenceLoad, because parserResult writes mSwitchResult and reads
     * mObservers; a NullPointerException there would be caught as a bad file and delete it.
     */
    private SwitchPersistence() {
        File file = new File(LOCAL_PERSISTENCE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }

        mSwitchResult = new HashMap<String, SwitchBeam>();
        mObservers = new HashMap<String, SwitchOberiver>();
        // init use old
        persistenceLoad();
    }

    private void persistenceLoad() {
        if(!LOCAL_PERSISTENCE) {
            return;
        }

        File file = new File(LOCAL_PERSISTENCE_PATH + FILE_NAME);
        LogUtil.d(TAG, "load path = " + LOCAL_PERSISTENCE_PATH + FILE_NAME);
        if(file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String tmp = null;
                StringBuffer sb = new StringBuffer();
                // Stops at end of file or at the first empty line; localPersistence writes one
                // Base64 string, so joining lines without separators restores it.
                while((tmp = reader.readLine()) != null && !tmp.isEmpty()) {
                    sb.append(tmp);
                }
                String allStr = sb.toString();

                if(allStr != null && !allStr.isEmpty()){
                    // A null decode deletes the file so the next start does not retry the same
                    // content.
                    byte[] raw = Base64.decode(allStr.getBytes());
                    if(raw == null) {
                        file.delete();
                    } else {
                        String result = new String(raw);
                        // 开关内容含有密钥，日志只记录长度
                        LogUtil.d(TAG, "result length = " + result.length());
                        // isLoad is true here: handleResult is skipped and a parse failure deletes
                        // the file; observers are not told, since none can be registered while the
                        // constructor runs.
                        parserResult(result, true);
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(reader != null) reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses first and persists after. A response with a nonzero err_no or that cannot be parsed
     * is not written to disk, so the switches persisted before stay.
     */
    public void updateSwitch(String result) {
        if(result == null || result.isEmpty()) {
            return ;
        }


        // Only a response that parsed with err_no 0 and a complete switch array replaces the file.
        if(parserResult(result, false) && LOCAL_PERSISTENCE) {
            localPersistence(result);
        }
    }

    private void localPersistence(String result) {
        File file = new File(LOCAL_PERSISTENCE_PATH + FILE_NAME);
        boolean success = true;
        // Removed first because createNewFile returns false for an existing file, and that would
        // skip the write.
        if(file.exists()) {
            file.delete();
        }

        try {
            success = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(success) {
            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                // Both this getBytes and new String(raw) in persistenceLoad use the default
                // charset, so a save and a later load round-trip the same text.
                byte[] raw = Base64.encode(result.getBytes(), "utf-8").getBytes();
                if(raw != null) {
                    outputStream.write(raw);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(outputStream != null) outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean parserResult(String result, boolean isLoad) {
        try {
            LogUtil.d(TAG, "parserResult length:" + result.length());
            JSONObject json = new JSONObject(result);
            // optInt gives 0 for a missing key, so a response without err_no counts as success.
            int err_no = json.optInt("err_no");
            if(err_no != 0) {
                String err_msg = json.optString("err_msg");
                LogUtil.d(TAG, "server switch err_no: " + err_no + ", err_msg:"+err_msg);
                return false;
            }

            // A missing "switch" array makes ja null. The NullPointerException is caught below,
            // and that deletes the persisted file when it is the one being loaded.
            JSONArray ja = json.optJSONArray("switch");

            // Entries are applied one by one. A failure partway keeps the entries already stored
            // and notified, drops the rest, and deletes the file (when loading it).
            for(int i=0; i<ja.length(); i++) {
                SwitchBeam beam = new SwitchBeam();
                JSONObject jo = ja.optJSONObject(i);
                // Every field is overwritten with what opt* finds, so a missing key gives 0 or ""
                // rather than the SwitchBeam defaults: interval becomes 0, not -1, and
                // upload_policy becomes "".
                beam.type = jo.optString("type");
                beam.value = jo.optInt("value");
                beam.interval = jo.optInt("interval");
                beam.number = jo.optInt("number");
                beam.max_upload_times = jo.optInt("max_upload_times");
                beam.upload_policy = jo.optString("upload_policy");
                beam.debug_duration = jo.optInt("debug_duration");
                beam.debug_interval = jo.optInt("debug_interval");
                beam.ak = jo.optString("ak");
                beam.sk = jo.optString("sk");
                beam.bucket = jo.optString("bucket");
                beam.bos_path = jo.optString("bos_path");
                beam.dump_path = jo.optString("dump_path");

                if(!isLoad) {
                    handleResult(beam);
                }
                // Keyed by type; an entry without a type is stored under "", and a type repeated
                // in one array keeps the last entry while its observer is called once per entry.
                mSwitchResult.put(beam.type, beam);
                SwitchOberiver obersive = mObservers.get(beam.type);

                if(obersive != null) {
                    // Runs on the thread that called updateSwitch, inside the parse loop, so an
                    // exception thrown here ends parsing like a bad entry.
                    obersive.onChange(beam);
                }

                LogUtil.v(TAG, "sw type :" + beam.type + ", value :" + beam.value);
            }
            return true;
        } catch (Exception e) {
            File file = new File(LOCAL_PERSISTENCE_PATH + FILE_NAME);
            if(isLoad && file.exists()) {
                file.delete();
            }
            e.printStackTrace();
            return false;
        }
    }

    private void handleResult(SwitchBeam beam) {
    }

    public SwitchBeam getSwitch(SW sw) {
        return mSwitchResult.get(sw.getValue());
    }

    private boolean mUserHandleDebug = false;

    /**
     * Description: 该接口在打开debug开关后，每次调用start 方法前，调用该方法选择该次录音块是否采集该音频片段
     *      不调用，则使用sdk默认配置 一般用于自测
     * @Param true  debug 采集策略下，起效，该次录音的语音会采集上传，用于自测,如果seitch配置允许的话
     *        false  debug 采集策略下无效
     */
    public void setUserHandleDebug(boolean e) {
        mUserHandleDebug = e;
    }
    /**
     * Both conditions must hold: with SW_MULT_AUDIO_DEBUG value 1 but setUserHandleDebug(false),
     * or with no such switch stored, the result is false.
     */
    public boolean getUserHandleDebug() {
        SwitchBeam beam = SwitchPersistence.getInstance().getSwitch(SW.SW_MULT_AUDIO_DEBUG);
        boolean debugOnline = beam != null && beam.value  == 1;
        debugOnline = debugOnline && mUserHandleDebug;

        return debugOnline;
    }
}
