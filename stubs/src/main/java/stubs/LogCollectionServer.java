/*
 * Stands in for the TTS SDK's log collection server, which can't be had here. One upload is one
 * POST to <url>?sn=<sn> whose body is a run of frames [int32 little-endian length = data + 1]
 * [type byte][data]: type 1 the upload's params as JSON (with the same sn), type 11 a chunk of the
 * file compressed on its own as a zlib stream, type 5 the end. On the end frame it stores the
 * inflated file as <dir>/<sn>.log and answers 200; a bad frame, a wrong sn or a body that breaks
 * off gets 400 and nothing is stored. Run: java stubs.LogCollectionServer <port> <dir>; on
 * DEFAULT_PORT it is the SDK's default log collection server, on another port the TTS setting
 * LOG_COLLECTION_URL is http://localhost:<port>/log
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.Inflater;

import org.json.JSONObject;

public class LogCollectionServer {

    /** The port of the SDK's default log collection server URL. */
    public static final int DEFAULT_PORT = 8792;

    private final HttpServer server;
    private final Path dir;

    public LogCollectionServer(int port, Path dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/log", this::handle);
        server.start();
    }

    /**
     * The URL the SDK's LOG_COLLECTION_URL takes.
     */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/log";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String sn = query != null && query.startsWith("sn=") ? query.substring(3) : "";
        int status = 400;
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            JSONObject params = null;
            while (true) {
                int length = Integer.reverseBytes(in.readInt());
                int type = in.readUnsignedByte();
                byte[] data = new byte[length - 1];
                in.readFully(data);
                if (type == 1) {
                    params = new JSONObject(new String(data, StandardCharsets.UTF_8));
                } else if (type == 11 && params != null) {
                    file.write(inflate(data));
                } else {
                    if (type == 5 && params != null && sn.equals(params.getString("sn"))) {
                        Files.write(dir.resolve(sn + ".log"), file.toByteArray());
                        status = 200;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && inflater.needsInput()) {
                throw new IOException("chunk ends early");
            }
            out.write(buffer, 0, n);
        }
        inflater.end();
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(new LogCollectionServer(Integer.parseInt(args[0]), Paths.get(args[1])).url());
    }
}
