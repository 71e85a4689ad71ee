/*
 * Gets a token by posting the api and secret keys to the sign-in path, then posts each sentence of
 * a request's remaining text with that token and passes the audio chunks to the listener as they
 * are read. The parameters come from init or refreshParams, and the token is fetched again
 * whenever it is null, either at start or after a 401 answer clears it. Progress is counted in the
 * SynthesisRequest, so a failed sentence leaves it where that sentence began. stop() runs on a
 * caller's thread against the fields current and connection, which the synthesizing thread sets.
 */
package com.baidu.tts;

import android.text.TextUtils;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The online engine. It signs in with the api and secret keys, then sends the text sentence by
 * sentence to the TTS server (form fields tex, tok, cuid, sn, per, spd, pit, vol, aue, rate, lan)
 * and streams the PCM it answers to the listener. A failed sentence leaves the request's remaining
 * text at its start, so a retry or the offline engine goes on from there.
 */
public class OnlineSynthesizer {

    private static final String SIGN_IN_PATH = "/oauth/token";
    /**
     * Byte size of the audio pieces handed to the listener, and of the buffer used to read the
     * sign-in and error text.
     */
    private static final int CHUNK_SIZE = 3200;

    private final String tag;
    private final SynthesizerListener listener;
    private volatile OnlineParams params;
    private volatile String token;
    private volatile SynthesisRequest current;
    /**
     * The sentence connection in flight, kept so that stop() can disconnect it and break a blocked
     * read; it is null between sentences and during sign-in.
     */
    private volatile HttpURLConnection connection;

    public OnlineSynthesizer(String appId, SynthesizerListener listener) {
        this.tag = LogTagUtil.getTag("OnlineSynthesizer", appId);
        this.listener = listener;
    }

    public TtsError init(OnlineParams params) {
        this.params = params;
        // Empty keys fail at once without any network request.
        if (TextUtils.isEmpty(params.getApiKey()) || TextUtils.isEmpty(params.getSecretKey())) {
            return error(TtsErrorEnum.ONLINE_ENGINE_AUTH_FAILURE, 0, "api key or secret key is empty");
        }
        return request();
    }

    /**
     * Signs in at the server's sign-in path and keeps the token it answers.
     */
    public TtsError request() {
        OnlineParams signInParams = params;
        if (signInParams == null) {
            return error(TtsErrorEnum.ONLINE_ENGINE_NOT_INITIALIZED, 0, null);
        }
        HttpURLConnection conn = null;
        try {
            conn = open(new URL(new URL(signInParams.getUrl()), SIGN_IN_PATH), signInParams);
            send(conn, form("grant_type", "client_credentials", "client_id", signInParams.getApiKey(),
                    "client_secret", signInParams.getSecretKey()));
            int status = conn.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which is what is
            // passed on in the auth-failure message.
            String body = readText(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (status != HttpURLConnection.HTTP_OK) {
                return error(TtsErrorEnum.ONLINE_ENGINE_AUTH_FAILURE, status, body);
            }
            // A 200 answer without access_token throws JSONException, which ends as an auth
            // failure and leaves the old token in place.
            token = new JSONObject(body).getString("access_token");
            return null;
        } catch (IOException | JSONException e) {
            return error(TtsErrorEnum.ONLINE_ENGINE_AUTH_FAILURE, 0, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public TtsError synthesize(SynthesisRequest request, OnlineParams params) {
        // Set before sign-in so that a stop() arriving at any later point can still mark this
        // request.
        current = request;
        if (token == null) {
            TtsError signInError = request();
            if (signInError != null) {
                return signInError;
            }
        }
        // Each sentence keeps the punctuation that ends it.
        for (String sentence : request.getRemainText().split("(?<=[。！？；!?;\\n])|(?<=\\.)(?=\\s)")) {
            if (request.isStopped()) {
                return null;
            }
            // Whitespace-only pieces are counted as synthesized without a server call, so that
            // progress still reaches the text's end.
            if (sentence.trim().isEmpty()) {
                request.addSynthesized(sentence.length());
                continue;
            }
            TtsError error = synthesizeSentence(request, params, sentence);
            if (error != null) {
                // A stop disconnects the connection, and the read then fails, so that failure is
                // reported as a plain stop rather than an error.
                return request.isStopped() ? null : error;
            }
        }
        return null;
    }

    private TtsError synthesizeSentence(SynthesisRequest request, OnlineParams params, String sentence) {
        // Only PCM sends the configured bitrate value as the rate; other encodings always ask for
        // 16000. fromHz gives null for a rate that SampleRate does not list.
        int rate = params.getAudioEncode() == AudioCodec.PCM ? (int) params.getBitrate().getValue() : 16000;
        HttpURLConnection conn = null;
        try {
            conn = open(new URL(params.getUrl()), params);
            // Published so that stop() can disconnect it, and cleared in the finally block.
            connection = conn;
            send(conn, form("tex", sentence, "tok", token, "cuid", CuidManager.getInstance().getCuid(),
                    "sn", request.getSn(), "per", String.valueOf(params.getSpeaker()),
                    "spd", String.valueOf(params.getSpeed()), "pit", String.valueOf(params.getPitch()),
                    "vol", String.valueOf(params.getVolume()), "aue", params.getAudioEncode().getCode(),
                    "rate", String.valueOf(rate), "lan", params.getLanguage()));
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return serverError(status, readText(conn.getErrorStream()));
            }
            SampleRate sampleRate = SampleRate.fromHz(rate);
            InputStream in = conn.getInputStream();
            // Every chunk except the last reports the progress from before this sentence began.
            int progress = request.getCurrentSynthesized();
            // The last chunk is held back until the sentence is complete, so that it carries the
            // progress including the sentence.
            byte[] pending = null;
            byte[] chunk;
            while ((chunk = readChunk(in)) != null) {
                if (pending != null) {
                    listener.onSynthesizeDataArrived(request, SpeechSource.ONLINE, pending, sampleRate, progress);
                }
                pending = chunk;
            }
            // Example: progress 10, a sentence of 6 characters and three chunks; the first two
            // report 10 and the last reports 16. With no audio the progress still advances.
            request.addSynthesized(sentence.length());
            if (pending != null) {
                listener.onSynthesizeDataArrived(request, SpeechSource.ONLINE, pending, sampleRate,
                        request.getCurrentSynthesized());
            }
            return null;
        } catch (IOException e) {
            return error(TtsErrorEnum.ONLINE_ENGINE_HTTP_REQUEST_FAILURE, 0, e.toString());
        } finally {
            connection = null;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A refusal of the request itself is final; a server failure or an expired sign-in is not.
     */
    private TtsError serverError(int status, String body) {
        int errNo = status;
        String message = body;
        try {
            JSONObject json = new JSONObject(body);
            // The server's own err_no and err_msg are used when the body is JSON; otherwise the
            // HTTP status and the raw body are kept.
            errNo = json.optInt("err_no", status);
            message = json.optString("err_msg", body);
        } catch (JSONException ignored) {
        }
        LoggerProxy.e(tag, "server answered " + status + ": " + body);
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Dropping the token makes the next synthesize sign in again before sending.
            token = null;
            return error(TtsErrorEnum.ONLINE_ENGINE_AUTH_FAILURE, errNo, message);
        }
        // 5xx answers are grouped with transport failures; any other non-200 status becomes a
        // request-result error.
        if (status >= 500) {
            return error(TtsErrorEnum.ONLINE_ENGINE_HTTP_REQUEST_FAILURE, errNo, message);
        }
        return error(TtsErrorEnum.ONLINE_ENGINE_REQUEST_RESULT_ERROR, errNo, message);
    }

    public void stop() {
        SynthesisRequest request = current;
        if (request != null) {
            // Marks the stream stopped, which both the sentence loop and the player check.
            request.stop();
        }
        HttpURLConnection conn = connection;
        if (conn != null) {
            // Disconnecting from this thread makes the synthesizing thread's read throw, so a stop
            // does not wait for the server.
            conn.disconnect();
        }
    }

    /**
     * New parameters take effect with the next sign-in.
     */
    public void refreshParams(OnlineParams params) {
        this.params = params;
        // Clearing the token forces the next synthesize to sign in with the new keys.
        token = null;
    }

    private static HttpURLConnection open(URL url, OnlineParams params) throws IOException {
        // A proxy is used only when both a host and a positive port are set.
        Proxy proxy = TextUtils.isEmpty(params.getProxyHost()) || params.getProxyPort() <= 0 ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(params.getProxyHost(), params.getProxyPort()));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
        // The same request timeout, in milliseconds, applies to connecting and to each read.
        conn.setConnectTimeout(params.getRequestTimeout());
        conn.setReadTimeout(params.getRequestTimeout());
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        return conn;
    }

    private static void send(HttpURLConnection conn, String body) throws IOException {
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String form(String... pairs) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs with a null value are left out entirely, so form("a", "x y", "b", null) gives
            // "a=x+y". Only the values are URL-encoded.
            if (pairs[i + 1] != null) {
                body.append(body.length() == 0 ? "" : "&").append(pairs[i]).append('=')
                        .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
        }
        return body.toString();
    }

    /**
     * Up to CHUNK_SIZE bytes, fewer only at the end of the stream; null at its end.
     */
    private static byte[] readChunk(InputStream in) throws IOException {
        byte[] buffer = new byte[CHUNK_SIZE];
        int length = 0;
        int read;
        // Keeps reading until the buffer is full or read returns -1, so a short network read does
        // not give a short chunk in the middle of the stream.
        while (length < CHUNK_SIZE && (read = in.read(buffer, length, CHUNK_SIZE - length)) > 0) {
            length += read;
        }
        // An empty read at the stream's end gives null, which ends the callers' loops; a partial
        // buffer is trimmed to its length.
        return length == 0 ? null : Arrays.copyOf(buffer, length);
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk;
        while ((chunk = readChunk(in)) != null) {
            out.write(chunk);
        }
        // The stream is closed only after a full read; if the read fails it is left to the
        // disconnect in the caller's finally block.
        in.close();
        return out.toString("UTF-8");
    }

    private TtsError error(TtsErrorEnum errorEnum, int detailCode, String message) {
        // Every failure path goes through here, so each returned error is also logged at debug
        // level.
        LoggerProxy.d(tag, errorEnum + " " + detailCode + " " + message);
        return TtsErrorFactory.getInstance().getError(errorEnum, detailCode, message);
    }
}
