package com.baidu.tts;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;

/**
 * Maps a URL to the same URL with its host resolved to an address, so that a request can go to the
 * address while its Host header keeps the name.
 */
public class HostResolver {

    private static final HostResolver INSTANCE = new HostResolver();

    public static HostResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Returns "" when the URL is malformed or its host does not resolve. An IPv6 address is taken
     * only when preferIpv6 is true and the host has one; otherwise the first IPv4 address, or the
     * first address of any kind.
     */
    public String resolveUrl(String url, boolean preferIpv6) {
        try {
            URL parsed = new URL(url);
            // A blocking DNS lookup. On Android it throws NetworkOnMainThreadException on the main
            // thread.
            InetAddress[] addresses = InetAddress.getAllByName(parsed.getHost());
            InetAddress chosen = addresses[0];
            for (InetAddress address : addresses) {
                // The first address whose family matches wins; if none matches, addresses[0] is
                // kept. For example, [v6, v4] with preferIpv6 false gives v4.
                if ((address instanceof Inet6Address) == preferIpv6) {
                    chosen = address;
                    break;
                }
            }
            // Keeps the protocol, the port (-1, the default, when none is given) and getFile,
            // which is the path plus query. User info and fragment are dropped.
            return new URL(parsed.getProtocol(), chosen.getHostAddress(), parsed.getPort(), parsed.getFile()).toString();
        } catch (IOException e) {
            LoggerProxy.d("HostResolver", "no address for " + url + ": " + e);
            // Returns "" rather than null, so callers must test for empty.
            return "";
        }
    }
}
