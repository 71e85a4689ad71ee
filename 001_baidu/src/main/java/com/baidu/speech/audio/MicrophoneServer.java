/*
 * Serves audio to clients in this same process over one Android local socket. create() registers a
 * MicrophoneServer and a MicrophoneClientProxy under an infile key. The first create since the
 * last full release opens a LocalServerSocket with a random name and starts one accept thread, and
 * every server reports that socket's name as its port. For each connection from its own pid, the
 * accept thread reads a four-byte client type, finds the proxy under that type as a decimal
 * string, builds its input stream and hands stream and socket to the proxy. release() drops a key;
 * once none are left, it stops the accept thread and closes the socket.
 */
package com.baidu.speech.audio;

import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.text.TextUtils;

import com.baidu.speech.SpeechEventManager;
import com.baidu.speech.ota.framework.OtaEngine;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 对外提供SocketServer
 */
public class MicrophoneServer {
    private static final String TAG = MicrophoneServer.class.getSimpleName();

    /**
     * Maps each infile key to its server; when this map becomes empty, release() closes the shared
     * socket server.
     */
    private final static HashMap<String, MicrophoneServer> sPorts = new HashMap<String, MicrophoneServer>();

    /**
     * Name prefix for the socket; a new UUID is drawn each time the socket server is created.
     */
    private static String SOCKET_ADDRESS = UUID.randomUUID().toString();
    /**
     * Shared by every instance, and null again after the last release.
     */
    private static LocalServerSocket sServerSocket;
    /**
     * The accept thread looks proxies up by the client type as a decimal string, so only keys such
     * as "1" or "2" can be reached by a connecting client.
     */
    private static final HashMap<String, MicrophoneClientProxy> sClientProxyMap = new HashMap<>();


    /**
     * Volatile because create and release write it on caller threads while the accept loop reads
     * it on its own thread.
     */
    private static volatile boolean sSocketServerIsCreated = false;// 本地socket server只创建一次

    /**
     * Socket name copied from the shared server socket, so it is the same for every instance.
     */
    private String mServerPort = "";
    /**
     * Written by the accept thread with the last stream it built, and read again only by its
     * failure path.
     */
    private InputStream source = null;

    public static HashMap<String, MicrophoneServer> getPorts() {
        return sPorts;
    }

    /**
     * Returns the socket name, or an empty string if construction failed: the failed put leaves
     * get() returning null, and the NullPointerException is caught and printed. For a key that
     * already exists, the other arguments are ignored. For example, create("1", …) and then
     * create("2", …) return the same name, and only the first opens the socket.
     */
    public static String create(String infile, int channelConfig, int audioSource, long startAudioPkgIndex, boolean isMulti) throws IOException {
        LogUtil.d(TAG,
                "MicrophoneServer create infile: " + infile + ",audioSource: " + audioSource
                        + ",startAudioPkgIndex: " + startAudioPkgIndex + ",isMulti: " + isMulti);
        String serverPort = "";
        synchronized (sPorts) {
            MicrophoneServer port = sPorts.get(infile);
            if (port == null) {
                try {
                    MicrophoneServer server = new MicrophoneServer(infile, channelConfig, audioSource, startAudioPkgIndex, isMulti);
                    sPorts.put(infile, server);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            try {
                serverPort = sPorts.get(infile).mServerPort;
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, "create sPorts.size: " + sPorts.size() + ",serverPort:" + serverPort);
        }
        return serverPort;
    }

    /**
     * 构造器调用
     *
     * @param infile      输入源
     * @param audioSource audioSource
     * @throws IOException
     */
    private MicrophoneServer(String infile, int channelConfig, int audioSource, long startAudioPkgIndex, boolean isMulti) throws IOException {
        // The proxy is registered before any socket work and replaces any earlier proxy under this
        // key, so the accept thread can find it once a client connects.
        MicrophoneClientProxy proxy = new MicrophoneClientProxy(infile, channelConfig, audioSource, startAudioPkgIndex, isMulti);
        synchronized (sClientProxyMap) {
            sClientProxyMap.put(infile, proxy);
        }
        // The constructor runs only from create() while sPorts is locked, so this check and the
        // later set of the flag cannot interleave between two create calls.
        if (!sSocketServerIsCreated) {
            // 检查所有资源是否需要更新
            OtaEngine.getInstance().checkAllLatestResVer(SpeechEventManager.sAppContext);

            long initTime = System.currentTimeMillis();
            SOCKET_ADDRESS = UUID.randomUUID().toString();
            // Appending the creation time in milliseconds keeps names unique across re-creations,
            // e.g. "<uuid>_<millis>".
            String socketAddress = SOCKET_ADDRESS + "_" + initTime;
            LogUtil.i(TAG, "MicrophoneServer socketAddress: " + socketAddress);
            sServerSocket = new LocalServerSocket(socketAddress);

            sSocketServerIsCreated = true;

            // 启动线程等待客户端连接
            startServer();
        }

        mServerPort = sServerSocket.getLocalSocketAddress().getName();
        LogUtil.d(TAG, "MicrophoneServer instance " + sServerSocket + ", infile(1: 识别流; 2: 唤醒流)=" + infile);
    }

    /**
     * Copies the current server socket into a final local, so the loop can tell whether a later
     * create() has replaced it.
     */
    private void startServer() {
        final LocalServerSocket serverSocket = sServerSocket;
        final Thread serverThread = new Thread("sdk_rd_ms_create") {
            public void run() {
                try {
                    LogUtil.d(TAG,
                            "Thread sdk_rd_ms_create"
                                    + " start" + " sSocketServerIsCreated: " + sSocketServerIsCreated + ", sServerSocket: " + sServerSocket);
                    // The flag is checked only after accept() returns, which is why release()
                    // makes a dummy connection after clearing the flag.
                    while (sSocketServerIsCreated) {
                        LocalSocket skt = serverSocket.accept();
                        // Peer credentials give the caller's pid, which decides whether the
                        // connection is served.
                        Credentials credentials = skt.getPeerCredentials();

                        LogUtil.d(TAG, "credentials pid: " + credentials.getPid() + " pid:" + android.os.Process.myPid() + ", sSocketServerIsCreated: " + sSocketServerIsCreated);
                        // Catches the dummy connection made by release(), so it is never treated
                        // as a client, also when a new server socket was created meanwhile.
                        if (!sSocketServerIsCreated || serverSocket != sServerSocket) {
                            skt.close();
                            break;
                        } else {
                            if (credentials.getPid() == android.os.Process.myPid()) {
                                // The proxy map stays locked while the client type is read, so a
                                // silent client can block release() and other lookups for up to
                                // the 2000 ms read timeout.
                                synchronized (sClientProxyMap) {
                                    SocketWrap sktWrap = new SocketWrap(skt);
                                    int clientType = sktWrap.getClientType();// socket链接的客户端类型，唤醒流/识别流
                                    String infile = String.valueOf(clientType);
                                    MicrophoneClientProxy proxy = sClientProxyMap.get(infile);
                                    LogUtil.d(TAG, "add wrap socket, clientType=" + clientType + ", infile=" + infile + ", proxy=" + proxy);
                                    if (proxy != null) {
                                        try {
                                            // The stream is built from the settings stored in the
                                            // proxy, not from the arguments of the instance that
                                            // started this thread.
                                            source = createInputStream(infile, proxy.getChannelConfig(), proxy.getAudioSource(), proxy.getStartAudioPkgIndex(), proxy.isMulti());
                                        } catch (Exception e) {
                                            // Only this client is refused; the server keeps accepting.
                                            LogUtil.printVoiceLog(TAG, e);
                                            skt.close();
                                            continue;
                                        }
                                        // The proxy receives its stream and socket before its own
                                        // thread is started.
                                        proxy.setSource(source, sktWrap);
                                        proxy.executeThread();
                                    } else {
                                        // No proxy is registered for this client type, so the
                                        // connection is dropped.
                                        skt.close();
                                    }
                                }
                            } else {
                                // Connections from any other process are closed without reading
                                // from them.
                                skt.close();
                            }
                        }
                    }

                } catch (Exception e) {
                    // A failure of the server socket ends the accept thread and releases every
                    // proxy; source may still be null here, in which case close() throws and is
                    // only logged.
                    handleException(e);
                    try {
                        source.close();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        LogUtil.e(TAG, ee.getMessage());
                    }
                }
                LogUtil.d(TAG,
                        "Thread sdk_rd_ms_create"
                                + " start end");
            }

        };
        serverThread.start();
    }

    /**
     * 释放infile对应的server，全部释放后关闭socket server
     *
     * @param infile infile的tag，目前是识别流是 1，唤醒流是 2
     */
    public static void release(String infile) {
        // sPorts stays locked for the whole release, so create() cannot start a new server while
        // this one is being torn down.
        synchronized (sPorts) {
            LogUtil.d(TAG, "release and socket server close");
            sPorts.remove(infile);
            synchronized (sClientProxyMap) {
                MicrophoneClientProxy proxy = sClientProxyMap.get(infile);
                if (proxy != null) {
                    proxy.releaseClientProxy();
                }
                sClientProxyMap.remove(infile);
            }

            // Other keys still use the shared socket, so it stays open.
            if (sPorts.size() != 0) {
                return;
            }

            try {
                LogUtil.d(TAG, "release socket server: " + sServerSocket + ", proxy size: " + sClientProxyMap.size());
                if (sServerSocket != null) {
                    // The flag is cleared before the dummy connection, so the woken accept loop
                    // sees false and exits.
                    sSocketServerIsCreated = false;
                    LocalSocket quitClient = new LocalSocket();// 中断阻塞的accept()
                    quitClient.connect(sServerSocket.getLocalSocketAddress());
                    quitClient.close();
                    sServerSocket.close();
                    // With the flag false, the next create() builds a new socket under a new name.
                    sServerSocket = null;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases every registered proxy but leaves the entries in sClientProxyMap and sPorts.
     */
    private void handleException(Exception e) {
        LogUtil.i(TAG, "handleException mRemoteOutputStreams.clear e: " + e.getMessage());

        synchronized (sClientProxyMap) {
            for (Map.Entry<String, MicrophoneClientProxy> entry : sClientProxyMap.entrySet()) {
                MicrophoneClientProxy proxy = entry.getValue();
                if (proxy != null) {
                    proxy.releaseClientProxy();
                }
            }
        }
    }

    /**
     * 生成 InputStream
     * 加载所有的InputStream(assets, res, tcp, 唤醒, 识别, file)
     *
     * @param infile      输入源
     * @param audioSource audioSource
     * @return InputStream
     * @throws Exception
     */
    private InputStream createInputStream(String infile, int channelConfig, int audioSource, long startAudioPkgIndex, boolean isMulti) throws Exception {
        // A stream from the configured reflect method is passed only to the three microphone
        // stream types; every other branch ignores it.
        InputStream source = null;
        String feedReflectMethod = ConfigUtil.getFeedReflectMethod();
        if (!TextUtils.isEmpty(feedReflectMethod)) {
            if (feedReflectMethod.startsWith("#")) {
                // For example, "#a.b.Feed#open()" or "#a.b.Feed.open()" gives class "a.b.Feed" and
                // method "open", because the greedy first group stops at the last '#' or '.'
                // before "(". The method must be static and take no arguments, since it is invoked
                // on null.
                String regex = "^#(.*)[#.](.*?)\\(";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(feedReflectMethod);
                if (matcher.find()) {
                    String cls = matcher.group(1);
                    String mtd = matcher.group(2);
                    Class<?> livingClass = Class.forName(cls);
                    Method inputMtd = livingClass.getMethod(mtd);
                    source = (InputStream) inputMtd.invoke(null);
                }

            }
        }

        if (infile.startsWith("res://")) {
            String dst = infile.replaceFirst("res://", "").replaceFirst("/", "");
            return getClass().getResourceAsStream("/" + dst);

        } else if (infile.startsWith("asset://") || infile.startsWith("assets://")) {
            String dst = infile.replaceFirst("assets://", "").replaceFirst("/", "");
            if (infile.startsWith("asset://")) {
                dst = infile.replaceFirst("asset://", "").replaceFirst("/", "");
            }
            InputStream inputStream = getClass().getResourceAsStream("/assets/" + dst);
            if (inputStream != null) {
                return inputStream;
            } else {
                throw new IOException("can not create inputStream");
            }
        } else if (infile.startsWith("tcp://")) {
            String dst = infile.replaceFirst("tcp://", "").replaceFirst("/", "");
            int port = Integer.parseInt(dst);
            Socket skt = new Socket("localhost", port);
            return skt.getInputStream();
        } else if (infile.equals("2")) {
            // 唤醒流
            return new MicInputStreamWakeUp(audioSource, channelConfig, source, startAudioPkgIndex, isMulti);
        } else if (infile.equals("1")) {
            // 识别流
            return new MicInputStreamAsr(audioSource, channelConfig, source, startAudioPkgIndex, isMulti);
        } else if ("3".equals(infile)) {
            // 只有mic流
            return new MicInputStreamMic(audioSource, source, startAudioPkgIndex, isMulti);
        } else {
            // Any other key is opened as a file path.
            return new FileInputStream(infile);
        }
    }

    /**
     * 存在识别流(key为1)时关闭对应的socket
     */
    public static void checkAndCloseSocket() {
        // Acts only when the key "1" is registered, but socketExit() closes the sockets of every
        // proxy, not only the one for key 1.
        LogUtil.i(TAG, "[checkAndCloseSocket] begin");
        synchronized (sPorts) {
            Set<String> keys = sPorts.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                LogUtil.i(TAG, "[checkAndCloseSocket] key = " + key);
                if (!TextUtils.isEmpty(key) && "1".equals(key)) {
                    LogUtil.i(TAG, "[checkAndCloseSocket] exit, key = " + key);
                    MicrophoneServer microphoneServer = sPorts.get(key);
                    // socketExit() removes entries from sPorts, so the walk over its key set ends
                    // here.
                    microphoneServer.socketExit();
                    break;
                }
            }
        }
        LogUtil.i(TAG, "[checkAndCloseSocket] end");
    }


    /**
     * Only close, getOutputStream and shutdownOutput are forwarded to the accepted socket; other
     * calls reach the wrapper's own unconnected LocalSocket.
     */
    public static class SocketWrap extends LocalSocket {
        private static final int ASR_TYPE = 1; // ASR逻辑处理
        private static final int WAKEUP_TYPE = 2; // 唤醒逻辑处理
        private final LocalSocket mSocket;

        public SocketWrap(LocalSocket socket) {
            mSocket = socket;
            try {
                // This 2-second read timeout also applies to later reads from the socket after the
                // type is read.
                mSocket.setSoTimeout(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public synchronized void close() throws IOException {
            mSocket.close();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return mSocket.getOutputStream();
        }

        @Override
        public void shutdownOutput() throws IOException {
            mSocket.shutdownOutput();
        }

        public int getClientType() {
            byte[] b = new byte[4];
            int len;
            // If the read throws, including on a timeout, the client is treated as ASR.
            int clientType = ASR_TYPE;

            InputStream in = null;
            try {
                // get socket input stream
                in = mSocket.getInputStream();
                // A short read leaves the remaining bytes zero, and end of stream leaves all four
                // zero, giving type 0.
                len = in.read(b, 0, b.length);
                // The bytes are little-endian: {2, 0, 0, 0} gives 2. Values of 2^31 and above turn
                // negative in the cast to int.
                clientType = (int) byteArrayToInt(b);
                LogUtil.d(TAG, "getClientType clientType: " + clientType + ", len: " + len);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return clientType;
        }

        /**
         * Reverses the input into the last slots of an eight-byte big-endian buffer and sums the
         * shifted bytes; input bytes beyond the eighth are ignored.
         */
        private long byteArrayToInt(byte[] bytes) {
            byte[] buf = new byte[8];
            for (int idx = 0; idx < buf.length; idx++) {
                buf[idx] = 0x00;
            }
            // 反序拷贝到8字节缓冲区
            int pos = buf.length - 1;
            // bytes[0] goes to buf[7], the lowest byte, and bytes[3] to buf[4], so a four-byte
            // input fills only buf[4..7].
            for (int i = 0; i < buf.length; i++) {
                if (pos >= 0 && i < bytes.length) {
                    buf[pos] = bytes[i];
                } else {
                    buf[pos] = 0x00;
                }
                pos--;
            }
            // Masking with 0xff stops sign extension, so byte 0x80 adds 128 rather than -128.
            long l0 = ((long) (buf[0] & (0xff))) << 56;
            long l1 = ((long) (buf[1] & (0xff))) << 48;
            long l2 = ((long) (buf[2] & (0xff))) << 40;
            long l3 = ((long) (buf[3] & (0xff))) << 32;
            long l4 = ((long) (buf[4] & (0xff))) << 24;
            long l5 = ((long) (buf[5] & (0xff))) << 16;
            long l6 = ((long) (buf[6] & (0xff))) << 8;
            long l7 = ((long) (buf[7] & (0xff)));
            return l0 + l1 + l2 + l3 + l4 + l5 + l6 + l7;
        }

    }


    /**
     * Closes each proxy's output stream and socket, then its input stream. An IOException on the
     * socket step does not skip the input step. Proxies stay in sClientProxyMap; only those that
     * had an input stream lose their sPorts entry.
     */
    public void socketExit() {
        LogUtil.i(TAG, "[checkSocketExit] begin");
        synchronized (sClientProxyMap) {
            LogUtil.i(TAG, "[checkSocketExit]sClients.size = " + sClientProxyMap.size());
            for (Map.Entry<String, MicrophoneClientProxy> entry : sClientProxyMap.entrySet()) {
                MicrophoneClientProxy proxy = entry.getValue();
                try {
                    if (proxy != null) {
                        proxy.getSocketWrap().getOutputStream().close();
                        proxy.getSocketWrap().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (proxy != null && proxy.getIn() != null) {
                    try {
                        proxy.getIn().close();
                        proxy.setIn(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // When called from checkAndCloseSocket(), this thread already holds sPorts, so
                    // taking it again here does not block.
                    synchronized (sPorts) {
                        sPorts.remove(proxy.getInfile());
                    }
                }
            }
        }
        LogUtil.i(TAG, "[checkSocketExit] end");
    }
}
