/*
 * Builds one shared Turbonet network engine through reflection and then uses it for QUIC-style URL
 * rewriting, DNS lookups and network-quality reporting. Callers set the CUID, library path,
 * pre-connect host and Turbonet parameters first. Then they call init, which reads those values
 * plus the request and proxy settings in CommonParam, configures a Turbonet builder step by step
 * and keeps the built engine in TurbonetEngineObj. shutdownEngine releases that engine and the
 * listener's executor so that a later init can build a new one. The same instance also holds two
 * ASR engines, stored by their ids TYPE_ENGINE_LEFT and TYPE_ENGINE_RIGHT.
 */
package com.baidu.speech.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.asr.ASREngine;
import com.baidu.speech.utils.CommonParam;
import com.baidu.speech.utils.LogUtil;
import com.baidu.turbonet.net.TurbonetEngine;
import com.baidu.turbonet.net.WebSocket;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @ClassName QuicEngine
 * @Description quic 引擎，反射动态加载
 */
public final class QuicEngine {
    private static final String TAG = QuicEngine.class.getSimpleName();

    // 单例模式
    private static volatile QuicEngine mInstance;

    // 通过反射访问 TurbonetEngine
    private Class TurbonetEngineCls = null;
    /**
     * Null until init builds the engine or setTurbonetEngine injects one; init and shutdownEngine
     * test it before acting, and onNetworkQualityStats does nothing while it is null.
     */
    private Object TurbonetEngineObj = null;

    // 安卓 Context
    private Context mContext;
    // 使用测试 URL
    public static boolean useTestUrl = false;
    // Turbonet 组件是否已 init
    private boolean hasInit = false;
    // cuid
    private String mCuid = "";
    // 加载 so
    private String libraryPath = "";
    // 使用外部引擎
    public static boolean USE_EXTERNAL_ENGINE = false;

    // Turbonet 请求参数
    private static String preConnectUrl = "https://vse.baidu.com|2,https://qvse.baidu.com|1,";
    /**
     * Changed only through setPreConnectHost, which also rebuilds preConnectUrl from it; it stays
     * null until that call.
     */
    private static String preConnectHost = null;
    /**
     * getTurbonetUrl puts this host into URLs when QUIC mode is requested.
     */
    private static String quicHost = "qvse.baidu.com";
    /**
     * Static and shared by every caller; setTurbonetParams merges entries into it and
     * getTurbonetParams fills defaults, so values outlive shutdownEngine and apply to every later
     * init.
     */
    private static HashMap turbonetParams = new HashMap();
    /**
     * These four public backup addresses are read only when getTurbonetParams or init joins them
     * into the backup-host string, so a change takes effect only for calls made after it.
     */
    public static String TcpVipTB = "203.0.113.1";
    public static String TcpVipTN = "203.0.113.2";
    public static String QuicVipTB = "203.0.113.1";
    public static String QuicVipTN = "203.0.113.2";

    private WebSocket mWebSocket = null;
    /**
     * Created in init after the engine is built; if its constructor throws it stays null, and then
     * neither the quality listener nor the alternate QUIC interceptor is installed.
     */
    private SampleNetworkQualityListener sampleNetworkQualityListener = null;
    private ExecutorService mNetworkQualityCallbackExecutor = null;
    private String url_sn;

    /**
     * Any index other than TYPE_ENGINE_RIGHT, unknown values included, returns the left engine,
     * which is null if none was set.
     */
    public ASREngine getAsrEngine(int index) {
        LogUtil.e(TAG, "getAsrEngine " +index);
        if (index == TYPE_ENGINE_RIGHT) {
            return asrEngineRight;
        }
        return asrEngineLeft;
    }

    public void setAsrEngine(ASREngine asrEngine) {

        // A null asrEngine throws NullPointerException here. The engine's own id picks the slot,
        // not an argument, and an id that is neither TYPE_ENGINE_LEFT nor TYPE_ENGINE_RIGHT leaves
        // both slots unchanged.
        LogUtil.e(TAG, "setAsrEngine id :" + asrEngine.getCurrentId());
        if (asrEngine.getCurrentId() == TYPE_ENGINE_LEFT) {
            this.asrEngineLeft = asrEngine;
        } else if (asrEngine.getCurrentId() == TYPE_ENGINE_RIGHT) {
            this.asrEngineRight = asrEngine;
        }
    }

    public static final int TYPE_ENGINE_LEFT = 1;
    public static final int TYPE_ENGINE_RIGHT = 2;
    private ASREngine asrEngineRight;
    private ASREngine asrEngineLeft;
    /**
     * 协议
     */
    public static String [] protocol = {"websocket"};

    /**
     * 重连次数
     */
    private int reconnect = 3;

    /**
     * A missing Turbonet class is only logged and leaves TurbonetEngineCls null; the reflective
     * calls in shutdownEngine and getDnsResult sit inside catch blocks, so they then fail quietly.
     */
    private QuicEngine() {

        // 加载 TurbonetEngine 类
        try {
            TurbonetEngineCls = Class.forName("com.baidu.turbonet.net.TurbonetEngine");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    // 获取 Quic 单例
    public static QuicEngine getInstance() {
        // Double-checked locking: the volatile field lets this unlocked check see a fully built
        // instance, and the second check inside the lock stops two threads that both saw null from
        // each creating one.
        if (null == mInstance) {
            synchronized (QuicEngine .class) {
                if (null == mInstance) {
                    mInstance = new QuicEngine();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null before a successful init and after shutdownEngine; because it is synchronized,
     * it waits for a running init or shutdownEngine to finish.
     */
    public synchronized Object getTurbonetEngine() {
        return TurbonetEngineObj;
    }

    /**
     * @Title: shutdownEngine
     * @Description:  释放 Quic 资源
     */
    public synchronized void shutdownEngine()  {
        // 已经 init 过，释放资源
        if (TurbonetEngineObj != null) {
            try {
                Method method = TurbonetEngineCls.getDeclaredMethod("shutdown");
                method.invoke(TurbonetEngineObj);
                // hasInit is cleared only if shutdown succeeds, while the reference and executor
                // below are released either way, so after a failed shutdown a later init returns
                // early without building.
                hasInit = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            TurbonetEngineObj = null;
            if (mNetworkQualityCallbackExecutor != null) {
                mNetworkQualityCallbackExecutor.shutdown();
                mNetworkQualityCallbackExecutor = null;
            }
        }
    }

    /**
     * @Title: init
     * @Description:  初始化 Quic 引擎
     * @param context
     */
    public synchronized void init(Context context) {
        // Returns at once if an engine already exists, whether built or injected, or if no context
        // is given.
        if (TurbonetEngineObj != null || context == null)
            return;

        // hasInit can be true here with no engine only after a shutdown call threw, since
        // shutdownEngine nulls the engine in both cases but clears this flag only on success.
        if (hasInit) {
            return;
        }
        // The application context is kept, so the engine never holds a reference to a
        // shorter-lived activity or service.
        mContext = context.getApplicationContext();

        // A failure before the build step is logged by the outer catch and leaves
        // TurbonetEngineObj null and hasInit false, so calling init again starts over.
        try {
            // 初始化一些参数
            Class TurbonetEngineBuilderCls = Class.forName("com.baidu.turbonet." +
                    "net.TurbonetEngine$Builder");
            Constructor TurbonetEngineBuilderConstructor =
                    TurbonetEngineBuilderCls.getDeclaredConstructor(Context.class);
            Object TurbonetEngineBuilderObj = TurbonetEngineBuilderConstructor.newInstance(mContext);
            // getTurbonetParams fills in the defaults the caller has not set, so the null
            // fallbacks below apply only if that map is changed elsewhere.
            HashMap map = getTurbonetParams();
            // These values are cast from Object, so a value of the wrong type under one of these
            // keys, such as a String for a flag, throws ClassCastException and the whole init
            // fails.
            boolean enableBaiduDns = map.get("enableBaiduDns") == null ? true : (boolean)map.get("enableBaiduDns");
            boolean enableQuic = map.get("enableQuic") == null ? true : (boolean)map.get("enableQuic");
            boolean enablePreconn = map.get("enablePreconn") == null ? true : (boolean)map.get("enablePreconn");
            String setForcedQuicHints = map.get("setForcedQuicHints") == null ? "qvse.baidu.com:443" : (String)map.get("setForcedQuicHints");
            // A value stored under this key through setTurbonetParams never reaches here, because
            // getTurbonetParams replaces it on every call.
            String addPreconnPrefixes = map.get("addPreconnPrefixes") == null ? preConnectUrl : (String)map.get("addPreconnPrefixes");
            // 传递给 TurbonetEngine 的参数
            Method method = TurbonetEngineBuilderCls.getDeclaredMethod("setAppName", String.class);
            method.invoke(TurbonetEngineBuilderObj, "vse");
            method = TurbonetEngineBuilderCls.getDeclaredMethod("setAppVersion", String.class);
            method.invoke(TurbonetEngineBuilderObj, "1.0");
            method = TurbonetEngineBuilderCls.getDeclaredMethod("setAppCuid", String.class);
            // mCuid is read at build time, so setCuid must run before init; otherwise the initial
            // empty value is passed.
            method.invoke(TurbonetEngineBuilderObj, mCuid);
            method = TurbonetEngineBuilderCls.getDeclaredMethod("enableBaiduDns", boolean.class);
            method.invoke(TurbonetEngineBuilderObj, enableBaiduDns);
            method = TurbonetEngineBuilderCls.getDeclaredMethod("enableQuic", boolean.class);
            method.invoke(TurbonetEngineBuilderObj, enableQuic);
            method = TurbonetEngineBuilderCls.getDeclaredMethod("setForcedQuicHints", String.class);
            method.invoke(TurbonetEngineBuilderObj, setForcedQuicHints);
            // 连接池（可选①）
            method = TurbonetEngineBuilderCls.getDeclaredMethod("enablePreconn", boolean.class);
            // The branch below calls addPreconnPrefixes a second time, so the builder receives the
            // call twice.
            method.invoke(TurbonetEngineBuilderObj, enablePreconn);
            method = TurbonetEngineBuilderCls.getDeclaredMethod("addPreconnPrefixes", String.class);
            method.invoke(TurbonetEngineBuilderObj, addPreconnPrefixes);

            // 网络质量评估（可选②）
            method = TurbonetEngineBuilderCls.getDeclaredMethod("enableNetworkQualityEstimator",
                    boolean.class, String.class);
            // Network-quality estimation is switched on every time, whatever the params map holds,
            // and an empty string is passed as the second argument.
            method.invoke(TurbonetEngineBuilderObj,
                    true, "");

            // setLibraryName is called only when setLibraryPath supplied a non-empty value before
            // init.
            if(!TextUtils.isEmpty(libraryPath)) {
                method = TurbonetEngineBuilderCls.getDeclaredMethod("setLibraryName", String.class);
                method.invoke(TurbonetEngineBuilderObj, libraryPath);
            }

            // 根据请求 URL 或测试 URL 设置预连接前缀
            if (!TextUtils.isEmpty(CommonParam.REQUEST_URL)) {
                StringBuilder sb = new StringBuilder();
                sb.append("https://" + CommonParam.REQUEST_URL + "|2,https://qvse.baidu.com|1,");
                LogUtil.d(TAG, "addPreconnPrefixes:" + sb.toString());
                method = TurbonetEngineBuilderCls.getDeclaredMethod("addPreconnPrefixes", String.class);
                method.invoke(TurbonetEngineBuilderObj, sb.toString());
            } else if (useTestUrl) {
                method = TurbonetEngineBuilderCls.getDeclaredMethod("addPreconnPrefixes", String.class);
                method.invoke(TurbonetEngineBuilderObj, "https://" + "audiotest.baidu.com" + "|2,https://qvse.baidu.com|1,");
            } else {
                method = TurbonetEngineBuilderCls.getDeclaredMethod("addPreconnPrefixes", String.class);
                method.invoke(TurbonetEngineBuilderObj, addPreconnPrefixes);
            }

            // 设置BCE HttpDns
            String accountId = (String)map.get("accountId");
            String dnsSecret = (String)map.get("dnsSecret");
            String dnsTag = (String)map.get("dnsTag");
            // Defaults to 0 when absent; a value stored as a Long or String fails the int cast and
            // aborts init.
            int dnsStartDelay = map.get("dnsStartDelay") == null ? 0 : (int)map.get("dnsStartDelay");
            method = TurbonetEngineBuilderCls.getDeclaredMethod("enableBceHttpDns",
                    String.class,String.class,String.class);
            method.invoke(TurbonetEngineBuilderObj, accountId, dnsSecret, dnsTag);
            method = TurbonetEngineBuilderCls.getDeclaredMethod("setHttpDnsStartDelay", int.class);
            method.invoke(TurbonetEngineBuilderObj, dnsStartDelay);

            // 设置Project Proxy
            if (!TextUtils.isEmpty(CommonParam.AGENT_URL)) {
                try {
                    Log.d(TAG, "setHttpProxy begin");
                    // A malformed AGENT_URL or a host that cannot be resolved throws an
                    // IOException subclass, which is logged; no proxy is set and init carries on.
                    URL url = new URL(CommonParam.AGENT_URL);
                    String host = InetAddress.getByName(url.getHost()).getHostAddress();
                    Log.d(TAG, "proxy ip: " + host + " port: " + url.getPort());
                    method = TurbonetEngineBuilderCls.getDeclaredMethod("setProxyForApp", Proxy.Type.class, String.class, int.class);
                    // URL.getPort returns -1 when AGENT_URL names no explicit port, and that -1 is
                    // passed unchanged.
                    method.invoke(TurbonetEngineBuilderObj, Proxy.Type.HTTP, host, url.getPort());
                    Log.d(TAG, "setHttpProxy end");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "SetAgent fail: agent url not invalid!");
                }
            }
            // 应用 Turbonet 配置：连接维护、bdns、ssl、网络质量
            method = TurbonetEngineBuilderCls.getDeclaredMethod("applyBaiduConfiguration", String.class);
            String baiduConfig = "{" +
                    "  \"conn\": {" +
                    "    \"preconnect_first_start_delay\": 500," +
                    "    \"maintain_check_interval\": 7210," +
                    "  }," +
                    "  \"bdns\": {" +
                    "    \"label\": \"vse\"," +
                    "    \"force_http_dns_to_v2\": true," +
                    "  }," +
                    "\"ssl\": {" +
                    "\"zero_rtt_enabled\": false," +
                    "}," +
                    "  \"nq\": { " +
                    "    \"network_quality_enabled\": true, " +
                    "    \"watch_all\": true, " +
                    "    \"rejudge_interval_sec\": 10, " +
                    "    \"weak_window_sec\": 30, " +
                    "    \"weak_min_cnt\": 10, " +
                    "    \"probe_enabled\": false, " +
                    "    \"weak_policy_tcp_retrans_enable\": true, " +
                    "    \"weak_policy_tcp_retrans_percentage\": 30, " +
                    "    \"weak_policy_tcp_recv_len_enable\": false, " +
                    "    \"weak_policy_http_ttfb_enable\": true, " +
                    "    \"weak_policy_http_ttfb_threshold_ms\": 800, " +
                    "    \"weak_policy_http_ttfb_percentage\": 30, " +
                    "    \"weak_policy_tcp_rtt_enable\": true, " +
                    "    \"weak_policy_tcp_rtt_threshold_ms\": 500, " +
                    "    \"weak_policy_tcp_rtt_percentage\": 30, " +
                    "    \"debug_log\": false," +
                    "  }," +
                    "}";
            method.invoke(TurbonetEngineBuilderObj, baiduConfig);
            // 设置 bdns 备用地址
            method = TurbonetEngineBuilderCls.getDeclaredMethod("addBdnsBackupHosts", String.class);
            // Built from the four static addresses at this moment; it matches what
            // getTurbonetParams stores under addBdnsBackupHosts, but that map entry is not read
            // here.
            method.invoke(TurbonetEngineBuilderObj, "vse.baidu.com|" + TcpVipTB + ";" + TcpVipTN + "," +
                    "qvse.baidu.com|" + QuicVipTB + ";" + QuicVipTN + "," +
                    "audiotest.baidu.com|" + TcpVipTB + ";" + TcpVipTN + ",");

            // 构建 TurbonetEngine
            method = TurbonetEngineBuilderCls.getDeclaredMethod("build");
            // From here on TurbonetEngineObj is non-null, so a failure in a later step leaves the
            // built engine in place while hasInit stays false.
            TurbonetEngineObj = method.invoke(TurbonetEngineBuilderObj);

            // Network-quality callbacks run on this single thread, off the caller's thread.
            // shutdownEngine shuts it down; the next init makes a new one.
            mNetworkQualityCallbackExecutor = Executors.newSingleThreadExecutor();
            try {
                sampleNetworkQualityListener =
                        new SampleNetworkQualityListener(mNetworkQualityCallbackExecutor);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Unlike the steps above, these two calls use TurbonetEngine directly instead of going
            // through reflection.
            if (sampleNetworkQualityListener != null) {
                ((TurbonetEngine) TurbonetEngineObj).startAltQuicInterceptor();
                ((TurbonetEngine) TurbonetEngineObj).addNetworkQualityListener(sampleNetworkQualityListener);
            }
            LogUtil.d(TAG, "turbonet init successfully");
            // Set last, so hasInit becomes true only when every step above ran without an
            // exception reaching the outer catch.
            hasInit = true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "turbonet lib init failed ");
        }
    }

    /**
     * Passes the listener to getNetworkQualityStats. Does nothing before a successful init, after
     * shutdownEngine, or when the listener could not be created.
     */
    public void onNetworkQualityStats() {
        if (TurbonetEngineObj != null && sampleNetworkQualityListener != null) {
            ((TurbonetEngine) TurbonetEngineObj).getNetworkQualityStats(sampleNetworkQualityListener);
        }
    }

    /**
     * @Title: getTurbonetUrl
     * @Description: 获取 url
     * @param url https，pre_connect 访问的 url
     * @param isQuic true 使用 quic 模式访问 false 不使用
     * @return url
     * @throws MalformedURLException
     */
    public URL getTurbonetUrl(String url, boolean isQuic) throws MalformedURLException {
        URL postUrl = null;
        if (isQuic) {
            // Parsing first means a malformed url throws MalformedURLException before any
            // rewriting.
            postUrl = new URL(url);
            String host = postUrl.getHost();
            // 将 host 替换为 quic 域名，并追加 "_qc" 后缀
            url = url.replace(host, quicHost);
            // The suffix goes at the very end of the string, so when a query is present it ends up
            // after the last query value.
            url += "_qc";
            postUrl = new URL(url);
        } else {
            postUrl = new URL(url);
        }
        LogUtil.i(TAG, "getTurbonetUrl url=" + url + " ,isQuic=" + isQuic);
        return postUrl;
    }

    /**
     * @Title: setTurbonetParams
     * @Description: 存入动态加载 QuicEngine 的参数
     * @param turbonetparams
     */
    public void setTurbonetParams(HashMap turbonetparams) {
        // Copies each entry into the static map and overwrites keys already there; a null argument
        // throws NullPointerException, and a non-String key fails on the String cast. Nothing is
        // ever removed.
        Iterator<String> iterator = turbonetparams.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            turbonetParams.put(key, turbonetparams.get(key));
        }
    }

    /**
     * @Title: getTurbonetParams
     * @Description: 获取动态加载 QuicEngine 的参数
     */
    public static HashMap getTurbonetParams() {
        // Defaults for the keys the caller has not set; addPreconnPrefixes follows setPreConnectHost.
        turbonetParams.putIfAbsent("enableBaiduDns", true);
        turbonetParams.putIfAbsent("enableQuic", true);
        turbonetParams.putIfAbsent("enablePreconn", true);
        // This put, unlike the putIfAbsent calls around it, replaces any caller-supplied value on
        // every call.
        turbonetParams.put("addPreconnPrefixes", preConnectUrl);
        turbonetParams.putIfAbsent("setForcedQuicHints", "qvse.baidu.com:443");

        // Rebuilt on each call from the current backup addresses; init builds its own copy and
        // does not read this entry.
        turbonetParams.put("addBdnsBackupHosts", "vse.baidu.com|" + TcpVipTB + ";" + TcpVipTN + "," +
                "qvse.baidu.com|" + QuicVipTB + ";" + QuicVipTN + "," +
                "audiotest.baidu.com|" + TcpVipTB + ";" + TcpVipTN + ",");
        // The live shared map is returned, so changes a caller makes to it affect the next init.
        return turbonetParams;
    }

    /**
     * Not synchronized and leaves hasInit unchanged; an injected object makes init return early,
     * and shutdownEngine invokes its shutdown method by reflection.
     */
    public void setTurbonetEngine(Object turbonetEngine) {
        this.TurbonetEngineObj = turbonetEngine;
    }

    /**
     * @Title: setCuid
     * @Description: 设置 cuid
     * @param cuid
     */
    public void setCuid(String cuid) {
        LogUtil.i(TAG, "cuid = " + cuid);
        mCuid = cuid;
    }

    /*
     * 修改 引擎 preConnectHost preConnectUrl
     */
    public static String getPreConnectHost() {
        return preConnectHost;
    }

    /**
     * The new preConnectUrl reaches only an engine built by a later init. A null host is joined as
     * the text "null".
     */
    public static void setPreConnectHost(String preConnectHost) {
        Log.i(TAG, "setPreConnectHost : " + preConnectHost);
        QuicEngine.preConnectHost = preConnectHost;
        StringBuilder sb = new StringBuilder();
        sb.append("https://" + preConnectHost + "|2,https://qvse.baidu.com|1,");
        preConnectUrl = sb.toString();
    }

    /**
     * dns 解析结果
     * @param host
     */
    public String getDnsResult(String host) {
        // Returns an empty string when no engine exists or the lookup throws. The false and 500
        // arguments go to resolveHost unchanged, and a null result is returned as null.
        String ipAddress = "";
        if(getInstance().getTurbonetEngine() != null) {
            try {
                LogUtil.d(TAG, "getDnsResult start:" + System.currentTimeMillis());
                Method method = TurbonetEngineCls.getDeclaredMethod("resolveHost", String.class, boolean.class, int.class);
                ipAddress = (String)method.invoke(TurbonetEngineObj, host, false, 500);
                LogUtil.d(TAG, "getDnsResult end:" + System.currentTimeMillis());
                LogUtil.d(TAG, "getDnsResult ipAddress:" + ipAddress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ipAddress;
    }

    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }

    public static final int WEBSOCKETOPEN = 10;
    public static final int WEBSOCKETFAILURE = 12;
    public static final int WEBSOCKETCLOSE = 13;
    public static final int WEBSOCKETCLOSERROR = 14;
    public static final int WEBSOCKETMESSAGE = 21;

}
