package io.github.obdania.network.okhttp.dns.cache;

import java.net.InetAddress;
import java.util.List;

/**
 * Where SmartDns keeps resolved addresses per host.
 */
public interface DnsCache {
    void put(String host, List<InetAddress> ips);

    boolean isValid(String host);

    List<InetAddress> get(String host);

    void clear();

    void clear(String host);
}
