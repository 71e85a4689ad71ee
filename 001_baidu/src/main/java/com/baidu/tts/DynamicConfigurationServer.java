/*
 * Keeps one process-wide dynamic configuration. start creates a "bds-config" handler thread and a
 * ConfigRequestTask, and scheduleRequest posts that task, which then repeats hourly. The task's
 * callback stores the reply in shared preferences and sets configUpdated. getConfig parses the
 * stored JSON into a ConfigEntity and caches it until the next update. scheduleRequest has no
 * effect before start, and release stops the thread and clears pid and the cache so start can run
 * again.
 */
package com.baidu.tts;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态配置
 */

public class DynamicConfigurationServer {

    private static final String TAG = "DynamicConfigurationServer";

    /**
     * Set by start and read both for the request parameters and for the shared-preferences name;
     * it is 0 before start and after release.
     */
    private int pid;

    private HandlerThread handlerThread;
    Handler handler;
    /**
     * Written from the callback's thread and read in getConfig; volatile makes that write visible
     * across threads.
     */
    volatile boolean configUpdated;
    private boolean started;
    Runnable task;
    private DynamicConfigurationServer.ConfigEntity configEntity;

    private DynamicConfigurationServer() {
    }

    // 单例的静态内部类
    private abstract static class Holder {

        private static final DynamicConfigurationServer INSTANCE = new DynamicConfigurationServer();
    }

    public static DynamicConfigurationServer getInstance() {
        return DynamicConfigurationServer.Holder.INSTANCE;
    }

    /**
     * Fields keep their defaults unless err_no is 0; a missing err_no also reads as 0. Example:
     * {"err_no":0,"version":"1.2.0","config":{"connection_reuse_timeout":30,"pre_load":[{"count":2,"time":100}]}}
     * gives version "1.2.0", timeout 30 and one PreLoadParams(2, 100). Any exception, such as a
     * non-object element in pre_load, is logged and the partly filled entity is returned.
     */
    private DynamicConfigurationServer.ConfigEntity parseConfig(String response) {
        DynamicConfigurationServer.ConfigEntity entity = new DynamicConfigurationServer.ConfigEntity();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int errNum = jsonObject.optInt("err_no");
            if (errNum == 0) {
                entity.setVersion(jsonObject.optString("version"));
                JSONObject config = jsonObject.optJSONObject("config");
                if (config != null) {
                    entity.setConnectionReuseTimeout(config.optInt("connection_reuse_timeout"));
                    JSONArray jsonArray = config.optJSONArray("pre_load");
                    if (jsonArray != null) {
                        ArrayList array = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject temp = (JSONObject) jsonArray.get(i);
                            int count = temp.optInt("count");
                            int time = temp.optInt("time");
                            array.add(new DynamicConfigurationServer.ConfigEntity.PreLoadParams(count, time));
                        }
                        entity.setPreLoadParams(array);
                    }
                }
            }
        } catch (Exception e) {
            LoggerProxy.d(TAG, "parse:" + e);
        }
        return entity;
    }

    /**
     * Builds the POST body for every request from fixed version and sdk strings plus the current
     * platform, pid and cuid; returns null if building throws.
     */
    final String buildParamsJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", "1.2.0");
            jsonObject.put("os", PlatformUtil.getPlatform());
            jsonObject.put("pid", pid);
            jsonObject.put("sdk", "6.2.4.8907490");
            jsonObject.put("cuid", CuidManager.getInstance().getCuid());
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized void start(TtsConfig config) {
        // 重复init时直接返回
        if (handlerThread != null) {
            return;
        }
        OnlineParams onlineParams = config.getOnlineParams();
        int productId = onlineParams.getProductId();
        String proxyHost = onlineParams.getProxyHost();
        int proxyPort = onlineParams.getProxyPort();
        String configUrl = config.getConfigUrl();

        this.pid = productId; // 这里要设置pid，用来access config时使用

        Integer priority = ThreadSettings.getPriority();
        if (priority != null) {
            handlerThread = new HandlerThread("bds-config", priority);
        } else {
            handlerThread = new HandlerThread("bds-config");
        }
        handlerThread.start();
        // The handler is bound to the new thread's looper, so the task and its hourly repost both
        // run on "bds-config".
        handler = new Handler(handlerThread.getLooper());
        // Cleared so that the first scheduleRequest after start can post the task.
        started = false;
        task = new ConfigRequestTask(this, proxyHost, proxyPort, configUrl, productId);
    }

    /**
     * Posts the task at most once until cancelRequest clears started. It does nothing before
     * start, or when no network is available. After the first run the task reschedules
     * itself hourly.
     */
    public synchronized void scheduleRequest() {
        if (started) {
            return;
        }

        // When offline nothing is posted and started stays false, so a later call can try again.
        boolean canAccess = SynthEnvironment.getInstance().isNetworkAvailable();
        if (canAccess && handlerThread != null) {
            handler.post(task);
            started = true;
        }
    }

    /**
     * Removing every callback drops both a pending first run and the hourly repost, and clearing
     * started lets scheduleRequest post again; the thread itself keeps running.
     */
    public synchronized void cancelRequest() {
        if (handlerThread != null) {
            // remove all task & timers
            handler.removeCallbacksAndMessages(null);
        }
        started = false;
    }

    /**
     * After release, start can build a new thread. Because pid is reset to 0, a later getConfig
     * reads the storage key built from "0".
     */
    public synchronized void release() {
        cancelRequest();
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        pid = 0;
        configEntity = null;
    }

    /**
     * Storage is read only when nothing is cached or the callback flagged an update. The flag is
     * cleared before reading, so a flag set while the read is in progress stays set for the next
     * call.
     */
    public synchronized DynamicConfigurationServer.ConfigEntity getConfig() {
        if (configEntity == null || configUpdated) { // config更新后，需要重新读取
            configUpdated = false;
            Context context = TtsGlobalContext.getInstance().getContext();
            if (context != null) {
                String jsonString = SharedPreferencesUtil.getString(context, SharedPreferencesUtil.getName("AndroidTTS", String.valueOf(pid)), "config_json", null);
                if (!TextUtils.isEmpty(jsonString)) {
                    DynamicConfigurationServer.ConfigEntity entity = parseConfig(jsonString);
                    LoggerProxy.d(TAG, "entity " + entity);
                    // A stored entity with another version is ignored, and any entity cached
                    // earlier stays in use.
                    if (TextUtils.equals(entity.getVersion(), "1.2.0")) { // 目前只支持1.2.0版本http结构，其他版本配置作废
                        configEntity = entity;
                    }
                }
            }
        }
        if (configEntity == null) {
            // With no usable stored config, callers get an empty entity with null version, timeout
            // 0 and null preLoadParams. That entity is cached, so later calls skip storage until
            // configUpdated is set.
            configEntity = new DynamicConfigurationServer.ConfigEntity();
        }
        return configEntity;
    }


    /**
     * Mutable holder filled by parseConfig; preLoadParams stays null when the reply has no
     * pre_load array.
     */
    public static class ConfigEntity {

        private String version; // 版本号
        private int connectionReuseTimeout; // http连接重用有效期
        private ArrayList preLoadParams; // 预加载参数

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setConnectionReuseTimeout(int connectionReuseTimeout) {
            this.connectionReuseTimeout = connectionReuseTimeout;
        }

        public ArrayList getPreLoadParams() {
            return preLoadParams;
        }

        public void setPreLoadParams(ArrayList preLoadParams) {
            this.preLoadParams = preLoadParams;
        }

        @Override
        public String toString() {
            return "ConfigEntity{" +
                    "mVersion='" + version + '\'' +
                    ", mConnectionReuseTimeout=" + connectionReuseTimeout +
                    ", mPreLoadParams=" + preLoadParams +
                    '}';
        }

        /**
         * Immutable count and time pair ordered by ascending time, so times 300 and 100 sort as
         * 100, 300. compareTo throws ClassCastException for any other type.
         */
        public static class PreLoadParams implements Comparable {

            private final int count;
            private final int time;

            public PreLoadParams(int count, int time) {
                this.count = count;
                this.time = time;
            }

            public int getCount() {
                return count;
            }

            public int getTime() {
                return time;
            }

            public int compareByTime(PreLoadParams another) {
                return Integer.compare(this.time, another.time); // 时间升序
            }

            @Override
            public String toString() {
                return "PreLoadParams{" +
                        "mCount=" + count +
                        ", mTime=" + time +
                        '}';
            }

            @Override
            public int compareTo(Object another) {
                return compareByTime((PreLoadParams) another); // 时间升序
            }
        }
    }


}
