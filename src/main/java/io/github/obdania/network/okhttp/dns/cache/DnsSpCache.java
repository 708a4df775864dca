/*
 * Persists host-to-address mappings in a private SharedPreferences file, storing each host's
 * addresses as a string set of textual IPs keyed by the host name. put replaces the whole set, get
 * rebuilds InetAddress objects through Hosts.toInetAddress, and the clear methods drop one key or
 * the whole file. isValid accepts every host, so entries never expire here. Every method reads the
 * inherited logger, so setLogger must run first.
 */
package io.github.obdania.network.okhttp.dns.cache;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.obdania.network.utils.Hosts;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * DnsCache implement use SharedPreferences
 */

public class DnsSpCache extends LoggerDnsCache {
    public final SharedPreferences preferences;

    public DnsSpCache(Context context) {
        // All instances built from the same Context share this one preferences file.
        preferences = context.getSharedPreferences("network.cache.dns", Context.MODE_PRIVATE);
    }

    @Override
    public void put(String host, List<InetAddress> ips) {
        // A set drops duplicate addresses and keeps no order, so get may return them in a
        // different order than put received.
        Set<String> set = new HashSet<>(5);
        for (InetAddress ip : ips) {
            set.add(ip.getHostAddress());
        }
        if (logger.isDebug()) {
            logger.d("okhttp_.DnsCache", "put: " + host + " > " + set);
        }
        // apply writes to disk in the background, but get sees the new value at once.
        preferences.edit()
                .putStringSet(host, set)
                .apply();
    }

    @Override
    public boolean isValid(String host) {
        if (logger.isDebug()) {
            logger.d("okhttp_.DnsCache", "isValid: " + host + " true");
        }
        return true;
    }

    @Override
    public List<InetAddress> get(String host) {
        // A host that was never stored yields the empty default, so get returns an empty list.
        Set<String> set = preferences.getStringSet(host, new HashSet<String>());
        if (logger.isDebug()) {
            logger.d("okhttp_.DnsCache", "get: " + host + " > " + set);
        }
        List<InetAddress> addresses = new ArrayList<>(5);
        for (String ip : set) {
            try {
                addresses.add(Hosts.toInetAddress(host, ip));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return addresses;
    }

    @Override
    public void clear() {
        if (logger.isDebug()) {
            logger.d("okhttp_.DnsCache", "clear all");
        }
        preferences.edit().clear().apply();
    }

    @Override
    public void clear(String host) {
        if (logger.isDebug()) {
            logger.d("okhttp_.DnsCache", "clear: " + host);
        }
        preferences.edit().remove(host).apply();
    }
}
