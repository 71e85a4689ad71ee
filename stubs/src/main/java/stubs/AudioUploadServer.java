/*
 * Stands in for the speech SDK's audio-upload server, which can't be had here. It is the switch
 * server (SwitchServer) whose switch items also answer AudioUploader's switch requests
 * (sw_multi_hq_audio: recognition audio, sw_map_wak_2500: wake-up audio, each with value and
 * max_upload_times), plus:
 * - POST /slp/gather?sn=<sn>, AudioUploader's upload: [JSON length, 4 bytes little-endian][JSON]
 *   [audio]. It stores the JSON as <dir>/<sn>/<n>.json and the audio as <dir>/<sn>/<n>.pcm (n = 1, 2,
 *   ... under each sn) and answers {"err_no":0,"err_msg":""}; any other body gets 400 with err_no 1.
 * - POST /slp/upload_monitor?log_sn=<id>, AnalysisUpload's permission request and uploads: [type
 *   byte][data length, 4 bytes little-endian][data]. Data (the offline collection's records) is
 *   stored as <dir>/analysis/<id>.txt; each request is answered with the permissions it is given
 *   ({"upload_permission":..,"debug_permission":..,"trace_permission":..}, one line).
 * Run: java stubs.AudioUploadServer [port [dir]] (default 8799, target/audio-upload, both switches
 * and upload permission on). AudioUploader.setUrl(uploadUrl()), AudioUploader.setSwitchUrl(url())
 * and AnalysisUpload.getInstance().setUrl(analysisUrl()) point the SDK at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioUploadServer extends SwitchServer {

    /** The port the examples run it on. */
    public static final int DEFAULT_PORT = 8799;
    /** Recognition and wake-up audio uploads on, five a day. */
    public static final String DEFAULT_SWITCHES = "[{\"type\":\"sw_multi_hq_audio\",\"value\":1,\"max_upload_times\":5},"
            + "{\"type\":\"sw_map_wak_2500\",\"value\":1,\"max_upload_times\":5}]";
    /** Offline collection's uploads allowed. */
    public static final String DEFAULT_PERMISSIONS = "{\"upload_permission\":true,\"debug_permission\":false,"
            + "\"trace_permission\":false}";

    private final Path dir;
    private volatile String permissions;

    public AudioUploadServer(int port, Path dir, String switches, String permissions) throws IOException, JSONException {
        super(port, switches);
        this.dir = dir;
        setPermissions(permissions);
        server.createContext("/slp/gather", this::upload);
        server.createContext("/slp/upload_monitor", this::monitor);
    }

    /** Answers the permission requests with this JSON object from the next request on. */
    public void setPermissions(String permissions) throws JSONException {
        this.permissions = new JSONObject(permissions).toString();
    }

    /** The URL of AudioUploader's uploads. */
    public String uploadUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/slp/gather";
    }

    /** The URL AnalysisUpload takes (it appends the request's id). */
    public String analysisUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/slp/upload_monitor?log_sn=";
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String sn = name(exchange, "sn=");
        int length = body.length < 4 ? -1 : ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt();
        String json = sn == null || length < 0 || length > body.length - 4 ? null
                : new String(body, 4, length, StandardCharsets.UTF_8);
        if (json == null || !valid(json)) {
            answer(exchange, 400, "{\"err_no\":1,\"err_msg\":\"no sn, or not [length][JSON][audio]\"}");
            return;
        }
        Path snDir = Files.createDirectories(dir.resolve(sn));
        int n = 1;
        while (Files.exists(snDir.resolve(n + ".json"))) {
            n++;
        }
        Files.write(snDir.resolve(n + ".pcm"), Arrays.copyOfRange(body, 4 + length, body.length));
        Files.write(snDir.resolve(n + ".json"), json.getBytes(StandardCharsets.UTF_8));
        answer(exchange, 200, "{\"err_no\":0,\"err_msg\":\"\"}");
    }

    private void monitor(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String id = name(exchange, "log_sn=");
        int length = body.length < 5 ? -1 : ByteBuffer.wrap(body, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (id == null || length < 0 || length != body.length - 5) {
            answer(exchange, 400, "{\"err_no\":1,\"err_msg\":\"no log_sn, or not [type][length][data]\"}");
            return;
        }
        if (length > 0) {
            Files.createDirectories(dir.resolve("analysis"));
            Files.write(dir.resolve("analysis").resolve(id + ".txt"), Arrays.copyOfRange(body, 5, body.length));
        }
        answer(exchange, 200, permissions);
    }

    private static boolean valid(String json) {
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The query's value of key, or null when it has none or it is not a plain file name. */
    private static String name(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getQuery();
        String name = query != null && query.startsWith(key) ? query.substring(key.length()) : "";
        return name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") ? name : null;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dir = Paths.get(args.length > 1 ? args[1] : "target/audio-upload");
        AudioUploadServer server = new AudioUploadServer(port, dir, DEFAULT_SWITCHES, DEFAULT_PERMISSIONS);
        System.out.println(server.url() + " " + server.uploadUrl() + " " + server.analysisUrl() + " -> " + dir.toAbsolutePath());
    }
}
