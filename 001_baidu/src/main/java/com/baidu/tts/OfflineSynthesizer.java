/*
 * Turns text into 24 kHz PCM through the native OfflineEngine once init has checked the model
 * files and the licence. init clears params first and sets them only at the end, so a non-null
 * params marks a verified engine; synthesize and the licence getters test for it. synthesize
 * passes each PCM chunk to the listener at an offset counted from the request's earlier progress.
 * Its chunk callback returns whether the request is still running, and stop marks the current
 * request stopped. reload simply runs init again.
 */
package com.baidu.tts;

import android.text.TextUtils;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The offline engine. Init checks its two model files and its licence: the licence file when one
 * is set, else the licence the licence server issues for the app id, serial number and device;
 * the native engine verifies the licence. Only a verified licence lets it synthesize.
 */
public class OfflineSynthesizer {

    private final String tag;
    private final String appId;
    private final SynthesizerListener listener;
    /**
     * Null until init succeeds, and written after licenseDays so a reader that sees params also
     * sees the matching day count.
     */
    private volatile OfflineParams params;
    private volatile int licenseDays;
    /**
     * The request last passed to synthesize, kept so that stop can reach it from another thread.
     */
    private volatile SynthesisRequest current;

    public OfflineSynthesizer(String appId, SynthesizerListener listener) {
        this.tag = LogTagUtil.getTag("OfflineSynthesizer", appId);
        this.appId = appId;
        this.listener = listener;
    }

    public TtsError init(OfflineParams params) {
        // Cleared first so that a failed init or reload leaves the engine uninitialized rather
        // than on its old settings.
        this.params = null;
        // Checks the text model before the speaker; a null or unreadable path ends init with that
        // path in the message.
        for (String path : new String[] {params.getOfflineModel(), params.getOfflineSpeaker()}) {
            if (path == null || !new File(path).canRead()) {
                return error(TtsErrorEnum.OFFLINE_ENGINE_MODEL_FILE_INVALID, 0, path);
            }
        }
        byte[] license;
        try {
            // An empty licence file path means fetching from the server; a file read failure and a
            // network failure both become OFFLINE_ENGINE_AUTH_FAILURE with the exception's
            // message.
            license = TextUtils.isEmpty(params.getLicenseFilePath())
                    ? fetchLicense(params) : Files.readAllBytes(new File(params.getLicenseFilePath()).toPath());
        } catch (IOException e) {
            return error(TtsErrorEnum.OFFLINE_ENGINE_AUTH_FAILURE, 0, e.getMessage());
        }
        // A negative result is a rejection and becomes the error's detail code; 0 or more is a day
        // count, so 30 lets init succeed with licenseDays 30.
        int days = OfflineEngine.verifyLicense(license, appId, params.getAuthSerialNumber());
        if (days < 0) {
            return error(TtsErrorEnum.OFFLINE_ENGINE_AUTH_FAILURE, days, "licence not valid");
        }
        licenseDays = days;
        this.params = params;
        return null;
    }

    /**
     * The licence the licence server issues; an IOException tells why there is none.
     */
    private byte[] fetchLicense(OfflineParams params) throws IOException {
        // Uses a proxy only with both a non-empty host and a port above 0; a host set with port 0
        // goes direct.
        Proxy proxy = TextUtils.isEmpty(params.getProxyHost()) || params.getProxyPort() <= 0 ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(params.getProxyHost(), params.getProxyPort()));
        HttpURLConnection conn = (HttpURLConnection) new URL(params.getLicenseUrl()).openConnection(proxy);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The body is key=value pairs joined by &, with each value URL-encoded so that an & or
            // = inside a value cannot split a field.
            String body = "app_id=" + URLEncoder.encode(appId, "UTF-8")
                    + "&sn=" + URLEncoder.encode(String.valueOf(params.getAuthSerialNumber()), "UTF-8")
                    + "&cuid=" + URLEncoder.encode(CuidManager.getInstance().getCuid(), "UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // From status 400 on, HttpURLConnection gives the body through getErrorStream, so the
            // body is read there to put the server's text into the exception.
            byte[] answer = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // Any status other than 200, including other 2xx codes, counts as a failure.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("licence server: " + status + " " + new String(answer, StandardCharsets.UTF_8));
            }
            return answer;
        } finally {
            // Runs in finally, so the connection is released on success and on every thrown path.
            conn.disconnect();
        }
    }

    public TtsError synthesize(SynthesisRequest request, OfflineParams params) {
        current = request;
        // The text still left after earlier partial synthesis; this check runs before the
        // initialization check.
        String text = request.getRemainText();
        if (TextUtils.isEmpty(text)) {
            return error(TtsErrorEnum.OFFLINE_ERR_NO_TEXT, 0, null);
        }
        OfflineParams engineParams = this.params;
        if (engineParams == null) {
            return error(TtsErrorEnum.OFFLINE_ENGINE_NOT_INITIALIZED, 0, null);
        }
        // Chunk progress counts from the start of this call, so the earlier count is added: with
        // 12 already done and a chunk at progress 5, the listener gets 17.
        int done = request.getCurrentSynthesized();
        int result = OfflineEngine.synthesize(engineParams.getOfflineModel(), engineParams.getOfflineSpeaker(),
                TtsFileUtils.toCStringBytes(text), (pcm, progress) -> {
                    listener.onSynthesizeDataArrived(request, SpeechSource.OFFLINE, pcm, SampleRate.HZ24K,
                            done + progress);
                    // Read again for each chunk, so a stop from another thread shows in the next
                    // chunk's answer.
                    return !request.isStopped();
                });
        // Any non-zero native result is a failure and becomes the detail code; no progress is
        // added in that case.
        if (result != 0) {
            return error(TtsErrorEnum.OFFLINE_ENGINE_SYNTHESIZE_FAILURE, result, null);
        }
        // On success the full length of the remaining text is added to the request's progress.
        request.addSynthesized(text.length());
        return null;
    }

    public void stop() {
        SynthesisRequest request = current;
        if (request != null) {
            request.stop();
        }
    }

    /**
     * Days left on the licence for the resource; 0 without a licence.
     */
    public int getRemainTime(String resourceNameKey) {
        // Tests params first, so an uninitialized engine, or one whose last init failed, answers 0
        // even if licenseDays still holds an earlier count.
        return params == null ? 0 : licenseDays;
    }

    /**
     * Days the licence grants; 0 without a licence.
     */
    public int getLimit() {
        return params == null ? 0 : licenseDays;
    }

    public TtsError reload(OfflineParams params) {
        return init(params);
    }

    /**
     * Reads to the end and closes the stream; a null stream, which getErrorStream may return,
     * gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
        }
        return out.toByteArray();
    }

    private TtsError error(TtsErrorEnum errorEnum, int detailCode, String message) {
        // Every error is logged before it is built, so each failure path leaves one debug line
        // with its code and detail.
        LoggerProxy.d(tag, errorEnum + " " + detailCode + " " + message);
        return TtsErrorFactory.getInstance().getError(errorEnum, detailCode, message);
    }
}
