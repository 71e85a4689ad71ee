package com.baidu.tts;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The SDK's remote endpoints. Each holds the URL that the settings give it; it is empty until
 * then.
 */
public enum q3 {
    DYNAMIC_CONFIG_SERVER,
    LOG_COLLECTION_SERVER;

    private volatile String url = "";

    public void a(String url) {
        this.url = url == null ? "" : url;
    }

    /**
     * The URL's host, or "" when the URL is empty or malformed.
     */
    public String b() {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * The URL a request goes to; the caller appends the request's serial number.
     */
    public String c() {
        return url;
    }

    /**
     * The server's address; the caller appends the query.
     */
    public String d() {
        return url;
    }
}
