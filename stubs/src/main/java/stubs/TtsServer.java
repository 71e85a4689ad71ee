package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stands in for the online TTS server, its sign-in service and the offline engine's licence
 * server, on this machine (loopback). Requests are form posts.
 * <ul>
 * <li>POST /oauth/token (client_id, client_secret): any two non-empty keys sign in; answers
 * {"access_token": ...}.</li>
 * <li>POST /text2audio (tex, tok, per, spd, pit, vol 0..15, aue 4 = PCM, rate 8000/16000/24000,
 * lan): synthesizes the text with espeak-ng (voice cmn for text with Chinese characters, else
 * en; per 0 a female variant) and streams it as 16-bit mono little-endian PCM at the rate, made
 * with sox. A bad request gets 400 (401 for an unknown token) and {"err_no", "err_msg"}; a failed
 * synthesis 500.</li>
 * <li>POST /license: always 403; no licence is ever issued.</li>
 * </ul>
 * Usage: {@code start(port)} (0 for any free port; returns the port) and {@code stop()}, or
 * main [port], default DEFAULT_PORT.
 */
public final class TtsServer {

    public static final int DEFAULT_PORT = 8790;

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    private TtsServer() {
    }

    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/oauth/token", TtsServer::signIn);
            server.createContext("/text2audio", TtsServer::synthesize);
            server.createContext("/license", exchange -> answer(exchange, 403, 3001, "no licence is issued"));
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "tts-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("TTS server stand-in on http://localhost:" + port + "/text2audio");
    }

    private static void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        // Any two non-empty keys sign in here; the real sign-in service accepts only keys it
        // issued.
        if (isEmpty(form.get("client_id")) || isEmpty(form.get("client_secret"))) {
            answer(exchange, 401, 1001, "api key and secret key are required");
            return;
        }
        String token = UUID.randomUUID().toString();
        // Tokens here never expire and last until the JVM exits, unlike the real access tokens,
        // which expire.
        TOKENS.add(token);
        send(exchange, 200, "application/json", ("{\"access_token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void synthesize(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String text = form.get("tex");
        if (isEmpty(text)) {
            answer(exchange, 400, 2001, "tex is empty");
            return;
        }
        if (!TOKENS.contains(form.get("tok"))) {
            answer(exchange, 401, 2002, "unknown token");
            return;
        }
        // Only PCM is served, and a missing aue counts as 4; the online service also serves
        // compressed formats such as MP3.
        if (!"4".equals(form.getOrDefault("aue", "4"))) {
            answer(exchange, 400, 2003, "only aue=4 (PCM) is served");
            return;
        }
        float speed;
        float pitch;
        float volume;
        int rate;
        try {
            speed = Float.parseFloat(form.getOrDefault("spd", "5"));
            pitch = Float.parseFloat(form.getOrDefault("pit", "5"));
            volume = Float.parseFloat(form.getOrDefault("vol", "5"));
            rate = Integer.parseInt(form.getOrDefault("rate", "16000"));
        } catch (NumberFormatException e) {
            answer(exchange, 400, 2004, "not a number: " + e.getMessage());
            return;
        }
        if (!inRange(speed) || !inRange(pitch) || !inRange(volume) || Arrays.asList(8000, 16000, 24000).indexOf(rate) < 0) {
            answer(exchange, 400, 2005, "spd, pit and vol take 0 to 15, rate 8000, 16000 or 24000");
            return;
        }
        boolean chinese = !"EN".equalsIgnoreCase(form.get("lan")) && text.codePoints()
                .anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
        String voice = (chinese ? "cmn" : "en") + ("0".equals(form.getOrDefault("per", "0")) ? "+f3" : "");
        List<Process> pipeline = speak(text, voice, Math.round(80 + 19 * speed), Math.round(pitch * 99 / 15),
                Math.round(volume * 20), rate);
        InputStream audio = pipeline.get(1).getInputStream();
        byte[] buffer = new byte[3200];
        int read = audio.read(buffer);
        if (read < 0) {
            answer(exchange, 500, 2006, "synthesis failed");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/pcm;rate=" + rate);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            do {
                out.write(buffer, 0, read);
                out.flush();
            } while ((read = audio.read(buffer)) >= 0);
        } finally {
            pipeline.forEach(Process::destroy);
        }
    }

    /**
     * Speaks the text with espeak-ng (voice, words per minute, pitch 0..99, amplitude) and sox:
     * the pipeline, whose last process gives 16-bit mono little-endian PCM at the rate.
     */
    static List<Process> speak(String text, String voice, int wpm, int pitch, int amplitude, int rate) throws IOException {
        List<Process> pipeline = ProcessBuilder.startPipeline(Arrays.asList(
                new ProcessBuilder("espeak-ng", "-v", voice, "-s", String.valueOf(wpm), "-p", String.valueOf(pitch),
                        "-a", String.valueOf(amplitude), "--stdout").redirectError(ProcessBuilder.Redirect.DISCARD),
                new ProcessBuilder("sox", "-t", "wav", "-", "-t", "raw", "-e", "signed-integer", "-b", "16",
                        "-c", "1", "-L", "-r", String.valueOf(rate), "-").redirectError(ProcessBuilder.Redirect.DISCARD)));
        try (OutputStream textIn = pipeline.get(0).getOutputStream()) {
            textIn.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return pipeline;
    }

    private static boolean inRange(float value) {
        return value >= 0 && value <= 15;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, int errNo, String message) throws IOException {
        String json = "{\"err_no\":" + errNo + ",\"err_msg\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
