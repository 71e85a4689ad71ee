package com.baidu.tts;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The SDK's remote endpoints. Each holds the URL that the settings give it, or else its default
 * on this machine, where the servers' stand-ins listen (stubs.ConfigServer, stubs.LogCollectionServer).
 */
public enum ServerUrl {
    /**
     * The caller appends the serial number right after "sn=".
     */
    DYNAMIC_CONFIG_SERVER("http://localhost:8791/config?sn="),
    LOG_COLLECTION_SERVER("http://localhost:8792/log");

    private final String defaultUrl;
    /**
     * Volatile so that request threads see a URL set from another thread.
     */
    private volatile String url;

    ServerUrl(String defaultUrl) {
        this.defaultUrl = defaultUrl;
        this.url = defaultUrl;
    }

    /**
     * Sets the URL; null or "" gives back the default.
     */
    public void setUrl(String url) {
        // An empty string also restores the default.
        this.url = url == null || url.isEmpty() ? defaultUrl : url;
    }

    /**
     * The URL's host, or "" when the URL is malformed.
     */
    public String getHost() {
        // The URL is parsed on each call, so the host follows setUrl.
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * The URL a request goes to; the caller appends the request's serial number or query.
     */
    public String getUrl() {
        return url;
    }
}
