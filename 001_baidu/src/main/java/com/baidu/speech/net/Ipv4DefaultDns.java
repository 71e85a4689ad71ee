/*
 * Resolves a host through OkHttp's system resolver and keeps only the IPv4 addresses, in the order
 * the resolver returned them.
 */
package com.baidu.speech.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/** The system resolver's answer with only its IPv4 addresses. */
public class Ipv4DefaultDns implements Dns {

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        for (InetAddress address : Dns.SYSTEM.lookup(hostname)) {
            if (address instanceof Inet4Address) {
                addresses.add(address);
            }
        }
        // A host that resolves only to IPv6 addresses fails here as unknown instead of returning
        // an empty list.
        if (addresses.isEmpty()) {
            throw new UnknownHostException("No IPv4 address for " + hostname);
        }
        return addresses;
    }
}
