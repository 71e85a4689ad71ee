/*
 * Stands in for the speech SDK's long-connection server, which can't be had here. Plain TCP on this
 * machine, in the link's frames: [uint32 big-endian length = 1 + header bytes][type byte][header].
 * From the client it takes 16 (heartbeat, no header) and 17 (control, JSON {"cmd":1|0,"sn",...});
 * it answers a heartbeat with a bare 160 and a control frame with 161 {"cmd":<cmd>,"err_no":0,
 * "sn":<sn>}, and pushes data as 163 {"msg_id","data_len":n,"is_inner_push":0} followed by the n
 * payload bytes (outside the length). Run: java stubs.LcServer [port]; each line typed on standard
 * input is pushed to the latest link. The app's DumiParams points the SDK at it (DEFAULT_PORT).
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LcServer {

    /** The port the example app's DumiParams names. */
    public static final int DEFAULT_PORT = 8796;

    private final ServerSocket server;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private volatile Socket link;
    private int pushes;

    public LcServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "LcServer");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The next frame taken from a client, as "type header", or null after the timeout. */
    public String received(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Pushes the bytes to the latest link as a 163 frame and returns its msg_id. */
    public synchronized String push(byte[] data) throws IOException {
        Socket socket = link;
        if (socket == null || socket.isClosed()) {
            throw new IOException("no client connected");
        }
        String id = "msg-" + (++pushes);
        String header = "{\"msg_id\":\"" + id + "\",\"data_len\":" + data.length + ",\"is_inner_push\":0}";
        send(socket, 163, header.getBytes(StandardCharsets.UTF_8), data);
        return id;
    }

    /** Drops the latest link, as a server going away does. */
    public void drop() throws IOException {
        Socket socket = link;
        if (socket != null) {
            socket.close();
        }
    }

    public void stop() throws IOException {
        server.close();
        drop();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                link = socket;
                Thread serve = new Thread(() -> serve(socket), "LcServer-link");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                int length = in.readInt();
                if (length < 1 || length >= 1024 * 1024) {
                    return;
                }
                int type = in.readUnsignedByte();
                byte[] header = new byte[length - 1];
                in.readFully(header);
                String text = new String(header, StandardCharsets.UTF_8);
                received.add(type + " " + text);
                if (type == 16) {
                    send(socket, 160, new byte[0], new byte[0]);
                } else if (type == 17) {
                    JSONObject control = new JSONObject(text);
                    JSONObject reply = new JSONObject().put("cmd", control.getInt("cmd")).put("err_no", 0)
                            .put("sn", control.optString("sn"));
                    send(socket, 161, reply.toString().getBytes(StandardCharsets.UTF_8), new byte[0]);
                }
            }
        } catch (IOException | JSONException e) {
            // The link closed, or a frame that is not the protocol's ends it.
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void send(Socket socket, int type, byte[] header, byte[] data) throws IOException {
        synchronized (socket) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeInt(1 + header.length);
            out.writeByte(type);
            out.write(header);
            out.write(data);
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        LcServer server = new LcServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("listening on localhost:" + server.port() + "; each line typed is pushed");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                System.out.println("pushed " + server.push(line.getBytes(StandardCharsets.UTF_8)));
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        server.stop();
    }
}
