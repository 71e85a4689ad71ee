package stubs;

import com.baidu.speech.core.ASRCore;
import com.baidu.speech.core.HttpStream;
import com.baidu.speech.core.WSAudioData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stands in for the speech recognition server, on this machine (loopback), for both protocols of
 * the recognition core: a chunked HTTP POST (any path but /ws) and a WebSocket (/ws). Either
 * carries WSAudioData frames (ASRCore.FRAME_*): the start parameters, event data, 16 kHz 16-bit
 * mono PCM audio and an end frame up; pongs for pings, results ({"sn", "type": partial | final |
 * error, "text", "err_no", "err_msg"}) and an end frame down. It recognises the audio with
 * Debian's pocketsphinx (pocketsphinx_continuous, en-us): a partial result for each further
 * second of audio while it comes, the final one at its end; error 3101 for empty audio or no
 * words. The HTTP answer runs to the end of the connection; the WebSocket ends with a close frame
 * without a status. Usage: new AsrServer(port) (0 for any free port), getPort(), close(); or main
 * [port], default DEFAULT_PORT.
 */
public final class AsrServer implements Closeable {

    public static final int DEFAULT_PORT = 8793;
    private static final int BYTES_PER_SECOND = 16000 * 2;

    private final ServerSocket server;

    public AsrServer(int port) throws IOException {
        server = listen(port, "asr-server", this::serve);
    }

    /** A loopback server socket whose connections are each served on a thread of their own. */
    static ServerSocket listen(int port, String name, Consumer<Socket> serve) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve.accept(socket), name);
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // Closed.
                }
            }
        }, name + "-accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        AsrServer server = new AsrServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Recognition server on http://localhost:" + server.getPort() + "/asr and ws://localhost:"
                + server.getPort() + "/ws");
        Thread.currentThread().join();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String request = line(in);
            Map<String, String> headers = new HashMap<String, String>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                        (headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                serveWebSocket(in, out);
            } else if (request.startsWith("POST ")) {
                out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Recognition recognition = new Recognition(out, false);
                InputStream body = new Chunked(in);
                while (!recognition.onFrame(ASRCore.readFrame(body))) {
                    // Frames are handled as they come.
                }
                recognition.finish();
            } else {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (Exception e) {
            // The peer went away: its session ends with it.
        }
    }

    private static void serveWebSocket(InputStream in, OutputStream out) throws IOException, InterruptedException {
        Recognition recognition = new Recognition(out, true);
        DataInputStream data = new DataInputStream(in);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int first = data.readUnsignedByte();
            int second = data.readUnsignedByte();
            long length = second & 0x7f;
            if (length == 126) {
                length = data.readUnsignedShort();
            } else if (length == 127) {
                length = data.readLong();
            }
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0) {
                data.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            data.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            int opcode = first & 0x0f;
            if (opcode == 8) {
                return;
            } else if (opcode == 9) {
                recognition.sendWebSocket(10, payload);
            } else if (opcode == 0 || opcode == 1 || opcode == 2) {
                message.write(payload);
                if ((first & 0x80) != 0) {
                    byte[] frame = message.toByteArray();
                    message.reset();
                    if (recognition.onFrame(frame)) {
                        // Pings keep coming while the final result is made.
                        new Thread(() -> {
                            try {
                                recognition.finish();
                            } catch (IOException | InterruptedException e) {
                                // The peer went away.
                            }
                        }, "asr-server-final").start();
                    }
                }
            }
        }
    }

    static String line(InputStream in) throws IOException {
        return HttpStream.line(in);
    }

    /** One recognition: the audio received so far, decoded while it comes and at its end. */
    private static final class Recognition {
        private final OutputStream mOut;
        private final boolean mWebSocket;
        private final ByteArrayOutputStream mAudio = new ByteArrayOutputStream();
        private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
        private String mSn = "";
        private int mDecodedBytes;
        private String mLastPartial = "";

        Recognition(OutputStream out, boolean webSocket) {
            mOut = out;
            mWebSocket = webSocket;
        }

        /** Handles a frame; true at the end of the audio. */
        synchronized boolean onFrame(byte[] frame) throws IOException {
            int type = frame[7] & 0xff;
            byte[] data = java.util.Arrays.copyOfRange(frame, 8, frame.length);
            if (type == ASRCore.FRAME_PARAMS) {
                try {
                    mSn = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("sn");
                } catch (JSONException e) {
                    throw new IOException("bad start parameters", e);
                }
            } else if (type == ASRCore.FRAME_PING) {
                send(ASRCore.FRAME_PONG, new byte[0]);
            } else if (type == ASRCore.FRAME_AUDIO) {
                mAudio.write(data);
                if (mAudio.size() - mDecodedBytes >= BYTES_PER_SECOND) {
                    mDecodedBytes = mAudio.size();
                    final byte[] audio = mAudio.toByteArray();
                    mDecoder.execute(() -> partial(audio));
                }
            }
            return type == ASRCore.FRAME_END;
        }

        /** The final result after the partial ones, then the end frame. */
        void finish() throws IOException, InterruptedException {
            final byte[] audio;
            synchronized (this) {
                audio = mAudio.toByteArray();
            }
            mDecoder.execute(() -> {
                String text = audio.length == 0 ? "" : recognize(audio);
                try {
                    if (audio.length == 0 || text.isEmpty()) {
                        result(new JSONObject().put("type", "error").put("err_no", ASRCore.ERROR_NO_RESULT)
                                .put("err_msg", audio.length == 0 ? "No audio." : "No words recognised."));
                    } else {
                        result(new JSONObject().put("type", "final").put("text", text));
                    }
                    send(ASRCore.FRAME_END, new byte[0]);
                    if (mWebSocket) {
                        sendWebSocket(8, new byte[0]);
                    }
                } catch (IOException | JSONException e) {
                    // The peer went away.
                }
            });
            mDecoder.shutdown();
            mDecoder.awaitTermination(60, TimeUnit.SECONDS);
        }

        private void partial(byte[] audio) {
            String text = recognize(audio);
            try {
                if (!text.isEmpty() && !text.equals(mLastPartial)) {
                    mLastPartial = text;
                    result(new JSONObject().put("type", "partial").put("text", text));
                }
            } catch (IOException | JSONException e) {
                // The peer went away.
            }
        }

        private void result(JSONObject result) throws IOException, JSONException {
            send(ASRCore.FRAME_RESULT, result.put("sn", mSn).toString().getBytes(StandardCharsets.UTF_8));
        }

        private void send(int type, byte[] data) throws IOException {
            byte[] frame = new WSAudioData(type, data, type == ASRCore.FRAME_END).mData;
            if (mWebSocket) {
                sendWebSocket(2, frame);
            } else {
                synchronized (mOut) {
                    mOut.write(frame);
                    mOut.flush();
                }
            }
        }

        /** A WebSocket frame from the server: unmasked, in one piece. */
        void sendWebSocket(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x80 | opcode);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else {
                frame.write(126);
                frame.write(payload.length >> 8);
                frame.write(payload.length & 0xff);
            }
            frame.write(payload);
            synchronized (mOut) {
                mOut.write(frame.toByteArray());
                mOut.flush();
            }
        }
    }

    /**
     * The words pocketsphinx recognises in 16 kHz 16-bit mono PCM ("" for none). Its silence
     * removal is off: with it, speech after a second or more of digital silence (a muted
     * microphone) comes out garbled.
     */
    static String recognize(byte[] pcm) {
        File wav = null;
        try {
            wav = File.createTempFile("asr-server", ".wav");
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(16000).putInt(BYTES_PER_SECOND).putShort((short) 2)
                    .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(header.array());
            file.write(pcm);
            Files.write(wav.toPath(), file.toByteArray());
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null",
                    "-remove_silence", "no")
                    .redirectErrorStream(false).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String words = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return words.trim().replaceAll("\\s+", " ");
        } catch (IOException | InterruptedException e) {
            return "";
        } finally {
            if (wav != null) {
                wav.delete();
            }
        }
    }

    /** A chunked request body. */
    static final class Chunked extends InputStream {
        private final InputStream mIn;
        private int mLeft;
        private boolean mEnd;

        Chunked(InputStream in) {
            mIn = in;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (mLeft == 0 && !mEnd) {
                String size = line(mIn);
                if (size.isEmpty()) {
                    size = line(mIn);
                }
                mLeft = Integer.parseInt(size.split(";")[0].trim(), 16);
                mEnd = mLeft == 0;
            }
            if (mEnd) {
                return -1;
            }
            int n = mIn.read(buffer, offset, Math.min(length, mLeft));
            if (n < 0) {
                throw new IOException("connection closed");
            }
            mLeft -= n;
            return n;
        }
    }
}
