package stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the device stand-in: Android's local (abstract namespace) server socket, which
 * Robolectric does not implement. A name is bound to a loopback TCP port of this machine;
 * ShadowLocalSocket connects to a name through it. Registered by stubs.Device and the tests'
 * robolectric.properties.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    private static final Map<String, Integer> PORTS = new ConcurrentHashMap<String, Integer>();

    private String name;
    private ServerSocket server;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        if (PORTS.containsKey(name)) {
            throw new IOException("Address already in use: " + name);
        }
        this.name = name;
        // This binds a loopback TCP port, not the abstract-namespace Unix socket Android binds.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        PORTS.put(name, server.getLocalPort());
    }

    /** The loopback port bound to a name, or null. */
    static Integer port(String name) {
        return PORTS.get(name);
    }

    @Implementation
    protected LocalSocketAddress getLocalSocketAddress() {
        return new LocalSocketAddress(name);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ShadowLocalSocket shadow = Shadow.extract(socket);
        shadow.attach(server.accept());
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        PORTS.remove(name, server.getLocalPort());
        server.close();
    }
}
