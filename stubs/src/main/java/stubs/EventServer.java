package stubs;

import com.baidu.speech.core.ASRCore;
import com.baidu.speech.core.WSAudioData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stands in for the event server that the speech SDK posts events to (the event post core's
 * request URL, decoder-server.url), on this machine (loopback). It takes a POST with a chunked
 * body, the event, and answers in a body that runs to the end of the connection, in WSAudioData
 * frames (ASRCore.FRAME_*): the reply {"count": the bytes received, "received": those bytes as
 * UTF-8 text, "headers": the request's headers}; for an event that is a JSON object with "speak",
 * "speak" in the reply too and an audio frame with that text's speech, 16 kHz 16-bit mono PCM made
 * with espeak-ng as TtsServer makes it; then an end frame. Usage: new EventServer(port) (0 for any
 * free port), getPort(), close(); or main [port], default DEFAULT_PORT.
 */
public final class EventServer implements Closeable {

    public static final int DEFAULT_PORT = 8795;

    private final ServerSocket server;

    public EventServer(int port) throws IOException {
        server = AsrServer.listen(port, "event-server", this::serve);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        EventServer server = new EventServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Event server on http://localhost:" + server.getPort() + "/dcs_event");
        Thread.currentThread().join();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String request = AsrServer.line(in);
            JSONObject headers = new JSONObject();
            for (String header = AsrServer.line(in); !header.isEmpty(); header = AsrServer.line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            if (!request.startsWith("POST ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            ByteArrayOutputStream event = new ByteArrayOutputStream();
            new AsrServer.Chunked(in).transferTo(event);
            String text = event.toString(StandardCharsets.UTF_8);
            String speak = "";
            try {
                speak = new JSONObject(text).optString("speak");
            } catch (JSONException e) {
                // Not a JSON object: no speech asked for.
            }
            JSONObject reply = new JSONObject().put("count", event.size()).put("received", text).put("headers", headers);
            if (!speak.isEmpty()) {
                reply.put("speak", speak);
            }
            send(out, ASRCore.FRAME_RESULT, reply.toString().getBytes(StandardCharsets.UTF_8));
            if (!speak.isEmpty()) {
                boolean chinese = speak.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
                List<Process> pipeline = TtsServer.speak(speak, chinese ? "cmn" : "en", 175, 50, 100, 16000);
                try {
                    send(out, ASRCore.FRAME_AUDIO, pipeline.get(1).getInputStream().readAllBytes());
                } finally {
                    pipeline.forEach(Process::destroy);
                }
            }
            send(out, ASRCore.FRAME_END, new byte[0]);
        } catch (IOException | JSONException e) {
            // The peer went away: its event ends with it.
        }
    }

    private static void send(OutputStream out, int type, byte[] data) throws IOException {
        out.write(new WSAudioData(type, data, type == ASRCore.FRAME_END).mData);
        out.flush();
    }
}
