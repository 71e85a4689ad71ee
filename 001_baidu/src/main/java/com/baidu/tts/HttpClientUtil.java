/*
 * Sends one blocking HTTP GET or POST through HttpURLConnection and reports the outcome to an
 * HttpResponseHandler. request() opens the connection, going through the HTTP proxy chosen at
 * construction when there is one. It then applies the stored headers and timeout, writes any POST
 * body, and packs the status, headers, content type and live input stream into an HttpResponse for
 * onResponse. Failures go to onFailure with whatever status and headers were read by then, and the
 * finally block disconnects.
 */
package com.baidu.tts;

import android.text.TextUtils;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpClientUtil {
    /**
     * Delegates to the platform default verifier and is installed on each HTTPS connection this
     * class opens.
     */
    static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    /**
     * Instance state that each request overwrites, so overlapping requests on one instance would
     * share these fields.
     */
    private HttpURLConnection connection = null;
    private String contentType = null;
    private boolean decodeUrl = true;
    private Proxy proxy;
    private Map requestHeaders = null;
    private int responseCode = -1;
    private int timeout = 5000;

    /**
     * A proxy is built only when the host is non-empty and the port is non-zero. Otherwise proxy
     * stays null and requests connect directly.
     */
    public HttpClientUtil(String proxyHost, int proxyPort) {
        if (!(TextUtils.isEmpty(proxyHost) || proxyPort == 0)) {
            this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        }
    }

    private void request(String urlString, String params, String method, HttpResponseHandler handler) {
        LoggerProxy.d("HttpClientUtil", "url: " + urlString + " , params: " + params);
        Map headerFields = null;
        // Reset first, so a failure reported below never carries the previous request's status or
        // content type.
        this.responseCode = -1;
        this.contentType = null;
        try {
            URL url;
            String value;
            if (!this.decodeUrl) {
                value = URLDecoder.decode(urlString, StandardCharsets.UTF_8.name());
                url = new URL(value);
            } else {
                url = new URL(urlString);
            }
            if (url.getProtocol().equalsIgnoreCase("https")) {
                if (this.proxy != null) {
                    this.connection = (HttpURLConnection) url.openConnection(this.proxy);
                } else {
                    this.connection = (HttpURLConnection) url.openConnection();
                }
                ((HttpsURLConnection) this.connection).setHostnameVerifier(hostnameVerifier);
            } else if (this.proxy != null) {
                this.connection = (HttpURLConnection) url.openConnection(this.proxy);
            } else {
                this.connection = (HttpURLConnection) url.openConnection();
            }
            // Each header value is cast to String. A non-String value throws ClassCastException,
            // which the generic catch passes to onFailure.
            if (null != this.requestHeaders) {
                for (String key : (Set<String>) this.requestHeaders.keySet()) {
                    value = (String) this.requestHeaders.get(key);
                    this.connection.setRequestProperty(key, value);
                }
            }
            // The handler gets a URI built from the original, undecoded string, before the method
            // and timeouts are set.
            handler.onRequest(URI.create(urlString));
            this.connection.setRequestMethod(method);
            this.connection.setConnectTimeout(this.timeout);
            this.connection.setReadTimeout(this.timeout);
            if ("POST".equals(method)) {
                this.connection.setDoInput(true);
                this.connection.setDoOutput(true);
                OutputStream outputStream = this.connection.getOutputStream();
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
                // getBytes() uses the platform default charset. The GET path passes an empty
                // params string, which is never written.
                bufferedOutputStream.write(params.getBytes());
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                outputStream.close();
            } else {
                this.connection.setDoInput(true);
            }
            // A failure before this point reports -1 and null as the code and content type.
            this.responseCode = this.connection.getResponseCode();
            LoggerProxy.d("HttpClientUtil", "ResponseCode: " + this.responseCode);
            this.contentType = this.connection.getContentType();
            headerFields = this.connection.getHeaderFields();
            HttpResponse response = new HttpResponse();
            response.setContentLength(this.connection.getContentLength());
            // The stream is handed over live, and finally disconnects as soon as onResponse
            // returns, so the handler must read the body inside that callback.
            response.setInputStream(this.connection.getInputStream());
            response.setHeaders(headerFields);
            response.setContentEncoding(this.connection.getContentEncoding());
            response.setContentType(this.contentType);
            response.setStatusCode(this.responseCode);
            handler.onResponse(response);
        } catch (MalformedURLException | SocketTimeoutException e) {
            if (handler != null) {
                handler.onFailure(this.responseCode, headerFields, this.contentType, e);
            }
            e.printStackTrace();
        } catch (InterruptedIOException e) {
            LoggerProxy.d("HttpClientUtil", e.toString());
        } catch (IOException e) {
            if (handler != null) {
                handler.onFailure(this.responseCode, headerFields, this.contentType, e);
            }
            e.printStackTrace();
        } catch (Exception e) {
            if (handler != null) {
                handler.onFailure(this.responseCode, headerFields, this.contentType, e);
            }
        } finally {
            if (this.connection != null) {
                this.connection.disconnect();
            }
        }
    }

    public void get(String url, HttpResponseHandler handler) {
        request(url, "", "GET", handler);
    }

    public void post(String url, String params, HttpResponseHandler handler) {
        request(url, params, "POST", handler);
    }

    public void setTimeout(int timeout) {
        // Values under one second fall back to the 5000 ms default: 800 becomes 5000, while 1500
        // is kept. The value is used as both connect and read timeout.
        if (timeout < 1000) {
            timeout = 5000;
        }
        this.timeout = timeout;
    }

    /**
     * The map is kept by reference and applied to every later request, with its keys and values
     * read as Strings.
     */
    public void setRequestHeaders(Map headers) {
        this.requestHeaders = headers;
    }

}
