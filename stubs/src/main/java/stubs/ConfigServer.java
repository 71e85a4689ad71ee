/*
 * Stands in for the TTS SDK's dynamic configuration server, which can't be had here. It answers
 * each config request, a POST whose JSON body holds the SDK's pid, with
 * {"err_no":0,"version":"1.2.0","config":<its settings>}; the settings are a JSON object given to
 * it (connection_reuse_timeout, pre_load [{count, time}]). A body that is not JSON with a pid gets
 * err_no 1. Run: java stubs.ConfigServer [port [settings.json]]; on DEFAULT_PORT it is the SDK's
 * default configuration server, on another port the TTS setting CONFIG_URL is
 * http://localhost:<port>/config?sn=
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigServer {

    /** The port of the SDK's default configuration server URL. */
    public static final int DEFAULT_PORT = 8791;
    /** The settings it serves when given none. */
    public static final String DEFAULT_SETTINGS = "{\"connection_reuse_timeout\":60,\"pre_load\":[{\"count\":2,\"time\":500}]}";

    private final HttpServer server;
    private final JSONObject settings;

    public ConfigServer(int port, String settings) throws IOException, JSONException {
        this.settings = new JSONObject(settings);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", this::handle);
        server.start();
    }

    /**
     * The URL the SDK's CONFIG_URL takes; the SDK appends the request's serial number.
     */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/config?sn=";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply = new JSONObject();
        try {
            new JSONObject(body).getInt("pid");
            reply.put("err_no", 0).put("version", "1.2.0").put("config", settings);
        } catch (JSONException e) {
            try {
                reply.put("err_no", 1).put("err_msg", e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        answer(exchange, reply);
    }

    /** Answers 200 with the JSON reply. */
    static void answer(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String settings = args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)
                : DEFAULT_SETTINGS;
        System.out.println(new ConfigServer(port, settings).url());
    }
}
