/*
 * Stands in for the speech SDK's switch server, which can't be had here. It answers each POST whose
 * body is JSON with the SDK's pid with {"err_no":0,"err_msg":"","switch":[<its switches>]}, the
 * switch items it is given (each with the fields SwitchPersistence reads: type, value, interval,
 * number, max_upload_times, upload_policy, debug_interval, debug_duration, ak, sk, bucket,
 * bos_path, dump_path); setSwitches replaces them. A body that is not JSON with a pid gets err_no 1.
 * Run: java stubs.SwitchServer [port [switches.json]]; the SDK's switch URL is then
 * http://localhost:<port>/v2_slp/gather/switch (AudioUploader.setSwitchUrl or SwitchRequest.setURL).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchServer {

    /** The port the examples run it on. */
    public static final int DEFAULT_PORT = 8797;
    /** The switches it serves when given none: debug mode on, an upload round every 10 s. */
    public static final String DEFAULT_SWITCHES = "[{\"type\":\"sw_sdk_debug_raw\",\"value\":1,"
            + "\"debug_interval\":10,\"debug_duration\":120,\"bucket\":\"sdk-debug\",\"bos_path\":\"debug\","
            + "\"dump_path\":\"/debug_dump\"}]";

    protected final HttpServer server;
    private volatile JSONArray switches;

    public SwitchServer(int port, String switches) throws IOException, JSONException {
        setSwitches(switches);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2_slp/gather/switch", this::handle);
        server.start();
    }

    /** Serves these switch items (a JSON array) from the next request on. */
    public void setSwitches(String switches) throws JSONException {
        this.switches = new JSONArray(switches);
    }

    /** The URL the SDK's switch requests go to. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/v2_slp/gather/switch";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply = new JSONObject();
        try {
            new JSONObject(body).getInt("pid");
            reply.put("err_no", 0).put("err_msg", "").put("switch", switches);
        } catch (JSONException e) {
            try {
                reply.put("err_no", 1).put("err_msg", e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        ConfigServer.answer(exchange, reply);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String switches = args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)
                : DEFAULT_SWITCHES;
        System.out.println(new SwitchServer(port, switches).url());
    }
}
