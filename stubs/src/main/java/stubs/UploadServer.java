/*
 * Stands in for the speech SDK's word upload server (slot upload: contacts, hot words), which can't
 * be had here. Each POST to /words/add whose body is the upload's JSON (name, pid, words: an array)
 * adds its words to those it keeps under that name (each word once) and is answered with
 * {"error":0,"desc":"success","name":<name>,"count":<words kept under it>}; a body that is not
 * such JSON gets {"error":1,"desc":<why>}. Run: java stubs.UploadServer [port] (default 8794); the
 * SDK's upload URL is then http://localhost:<port>/words/add ("url" in startUpload's JSON).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadServer {

    /** The port the examples run it on. */
    public static final int DEFAULT_PORT = 8794;

    private final HttpServer server;
    private final Map<String, Set<String>> words = new HashMap<String, Set<String>>();

    public UploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/words/add", this::handle);
        server.start();
    }

    /** The URL the SDK's uploads go to. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/words/add";
    }

    /** The words kept under a name, in the order they came. */
    public List<String> words(String name) {
        synchronized (words) {
            Set<String> kept = words.get(name);
            return kept == null ? new ArrayList<String>() : new ArrayList<String>(kept);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply = new JSONObject();
        try {
            JSONObject upload = new JSONObject(body);
            String name = upload.getString("name");
            JSONArray added = upload.getJSONArray("words");
            synchronized (words) {
                Set<String> kept = words.computeIfAbsent(name, key -> new LinkedHashSet<String>());
                for (int i = 0; i < added.length(); i++) {
                    kept.add(added.getString(i));
                }
                reply.put("error", 0).put("desc", "success").put("name", name).put("count", kept.size());
            }
        } catch (JSONException e) {
            try {
                reply = new JSONObject().put("error", 1).put("desc", e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        ConfigServer.answer(exchange, reply);
    }

    public static void main(String[] args) throws Exception {
        System.out.println(new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).url());
    }
}
