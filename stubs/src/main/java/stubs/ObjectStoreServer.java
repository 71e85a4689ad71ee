/*
 * Stands in for the object storage service that the speech SDK's debug mode uploads to, which can't
 * be had here. PUT /<bucket>/<key> stores the body as the file <dir>/<bucket>/<key> and answers 200
 * with the body's MD5 (hex) as ETag. Other requests, and a key that would leave <dir>/<bucket>, get
 * 405 or 400 with {"code":..,"message":..,"requestId":..}. Run: java stubs.ObjectStoreServer
 * [port [dir]]; the storage client's endpoint is then http://localhost:<port> (BosUploader.setEndPoint).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectStoreServer {

    /** The port the examples run it on. */
    public static final int DEFAULT_PORT = 8798;

    private final HttpServer server;
    private final Path dir;

    public ObjectStoreServer(int port, Path dir) throws IOException {
        this.dir = dir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint the storage client takes. */
    public String endpoint() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString();
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        // Only PUT is served, unlike the object storage service, which also serves reads such as
        // GET.
        if (!"PUT".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "MethodNotAllowed", "only PUT is served", requestId);
            return;
        }
        Path bucket = slash > 1 ? dir.resolve(path.substring(1, slash)).normalize() : null;
        Path file = bucket != null ? bucket.resolve(path.substring(slash + 1).replaceFirst("^/+", "")).normalize() : null;
        if (bucket == null || !bucket.getParent().equals(dir) || !file.startsWith(bucket) || file.equals(bucket)) {
            error(exchange, 400, "InvalidObjectName", "no bucket and key in " + path, requestId);
            return;
        }
        // No request signature or credentials are checked before storing, unlike the storage
        // service, which refuses unsigned uploads.
        byte[] body = exchange.getRequestBody().readAllBytes();
        Files.createDirectories(file.getParent());
        Files.write(file, body);
        exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String requestId)
            throws IOException {
        String body;
        try {
            body = new JSONObject().put("code", code).put("message", message).put("requestId", requestId).toString();
        } catch (JSONException e) {
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dir = Paths.get(args.length > 1 ? args[1] : "target/object-store");
        System.out.println(new ObjectStoreServer(port, dir).endpoint() + " -> " + dir.toAbsolutePath());
    }
}
