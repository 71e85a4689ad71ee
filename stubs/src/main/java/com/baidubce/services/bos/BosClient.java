// Stand-in for the object-storage client library (com.baidubce): putObject sends the file with an
// HTTP PUT to <endpoint>/<bucket>/<key> (an endpoint without a scheme takes the configured
// protocol's) and answers the store's status and ETag; an error answer {"code","message",
// "requestId"} becomes a BceServiceException, a store that can't be reached a BceClientException.
package com.baidubce.services.bos;

import com.baidubce.BceClientException;
import com.baidubce.BceServiceException;
import com.baidubce.services.bos.model.PutObjectResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class BosClient {

    private final BosClientConfiguration mConfig;

    public BosClient(BosClientConfiguration config) {
        mConfig = config;
    }

    public PutObjectResponse putObject(String bucketName, String key, File file) {
        String endpoint = mConfig.endpoint.contains("://") ? mConfig.endpoint
                : mConfig.protocol.name().toLowerCase() + "://" + mConfig.endpoint;
        StringBuilder path = new StringBuilder("/").append(encode(bucketName));
        for (String segment : key.split("/")) {
            if (!segment.isEmpty()) {
                path.append('/').append(encode(segment));
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setConnectTimeout(mConfig.connectionTimeoutInMillis);
            connection.setReadTimeout(mConfig.socketTimeoutInMillis);
            connection.setFixedLengthStreamingMode(file.length());
            // No Authorization header is sent and the configured credentials are never read,
            // unlike the library's client, which signs each request with the access key pair.
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
            int status = connection.getResponseCode();
            if (status / 100 == 2) {
                String eTag = connection.getHeaderField("ETag");
                return new PutObjectResponse(status, eTag == null ? null : eTag.replace("\"", ""),
                        read(connection.getInputStream()));
            }
            String body = read(connection.getErrorStream());
            JSONObject error;
            try {
                error = new JSONObject(body);
            } catch (JSONException e) {
                error = new JSONObject();
            }
            throw new BceServiceException(error.optString("message", body), error.optString("code"),
                    error.optString("requestId"), status);
        } catch (IOException e) {
            throw new BceClientException("Unable to execute HTTP request " + endpoint + path + ": " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String segment) {
        try {
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
