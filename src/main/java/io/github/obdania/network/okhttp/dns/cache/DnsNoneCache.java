/*
 * DnsCache that keeps nothing: put and both clear methods do nothing, isValid always reports
 * false, and get always returns an empty list, so every lookup misses.
 */
package io.github.obdania.network.okhttp.dns.cache;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

public class DnsNoneCache extends LoggerDnsCache{
    @Override
    public void put(String host, List<InetAddress> ips) {

    }

    @Override
    public boolean isValid(String host) {
        return false;
    }

    @Override
    public List<InetAddress> get(String host) {
        return Collections.emptyList();
    }

    @Override
    public void clear() {

    }

    @Override
    public void clear(String host) {

    }
}
