/*
 * Runs one dynamic-configuration request on the server's handler thread. It picks a request URL
 * and Host header, then posts the server's parameter JSON through HttpClientUtil with a fresh UUID
 * appended to the URL, and hands the reply to ConfigResponseCallback. Each run reposts the
 * server's task one hour later, so once scheduled the request repeats until cancelRequest or
 * release clears the handler.
 */
package com.baidu.tts;

import android.text.TextUtils;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Fields are fixed when DynamicConfigurationServer.start builds the task; pid is kept so the
 * callback can store the reply under a name built from it.
 */
class ConfigRequestTask implements Runnable {

    private static final String TAG = "DynamicConfigurationServer";

    final int proxyPort;
    final String proxyHost;
    final String configUrl;

    final int pid;
    final DynamicConfigurationServer server;

    ConfigRequestTask(DynamicConfigurationServer server, String proxyHost, int proxyPort, String configUrl, int pid) {
        this.server = server;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.configUrl = configUrl;
        this.pid = pid;
    }

    @Override
    public void run() {
        HttpClientUtil loader = new HttpClientUtil(proxyHost, proxyPort);
        // A new serial number for each run, concatenated straight after reqUrl with no separator.
        String sn = UUID.randomUUID().toString();
        String reqUrl;
        String host = "";

        // With a custom configUrl, the URL resolved by HostResolver is preferred and configUrl is
        // the fallback. The Host header always comes from configUrl itself; if configUrl is malformed,
        // Host stays "".
        if (!TextUtils.isEmpty(configUrl)) {
            reqUrl = HostResolver.getInstance().resolveUrl(configUrl, false);
            if (TextUtils.isEmpty(reqUrl)) {
                reqUrl = configUrl;
            }
            try {
                URL tempUrl = new URL(configUrl);
                host = tempUrl.getHost();
            } catch (MalformedURLException e) {
                LoggerProxy.d(TAG, "error " + e);
            }

        } else {
            reqUrl = ServerUrl.DYNAMIC_CONFIG_SERVER.getUrl();
            host = ServerUrl.DYNAMIC_CONFIG_SERVER.getHost();
        }
        Map headers = new HashMap<>();
        headers.put("Host", host);

        loader.setRequestHeaders(headers);
        loader.post(reqUrl + sn, server.buildParamsJson(), new ConfigResponseCallback(this));
        // The repost happens right after post returns, whether or not the request succeeds;
        // clearing the handler's callbacks drops this pending repeat.
        server.handler.postDelayed(server.task, 1 * 60 * 60 * 1000);// 1h
    }
}
