package stubs;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Part of the device stand-in: Android's local socket, which Robolectric does not implement. It
 * carries its bytes over the loopback TCP port that ShadowLocalServerSocket bound to the name; the
 * peer is this process.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    private Socket socket;
    private boolean closed;

    void attach(Socket socket) {
        this.socket = socket;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Integer port = ShadowLocalServerSocket.port(endpoint.getName());
        if (port == null) {
            throw new IOException("Connection refused: " + endpoint.getName());
        }
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        // The timeout is ignored and the call connects as the one-argument connect does, unlike
        // Android, whose LocalSocket throws UnsupportedOperationException for a connect with a
        // timeout.
        connect(endpoint);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connected().getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().getOutputStream();
    }

    @Implementation
    protected void setSoTimeout(int timeout) throws IOException {
        connected().setSoTimeout(timeout);
    }

    @Implementation
    protected int getSoTimeout() throws IOException {
        return connected().getSoTimeout();
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        connected();
        // Gives this process's pid and uid with gid 0, not the peer's credentials as Android does.
        return new Credentials(Process.myPid(), Process.myUid(), 0);
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connected().shutdownOutput();
    }

    @Implementation
    protected boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Implementation
    protected boolean isClosed() {
        return closed;
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        if (socket != null) {
            socket.close();
        }
    }

    private Socket connected() throws IOException {
        if (socket == null) {
            throw new IOException("socket not connected");
        }
        return socket;
    }
}
