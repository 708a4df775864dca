/*
 * Answers lookups only from an in-memory table that maps host names to addresses parsed from
 * strings, and throws UnknownHostException for any host it lacks. Builder gathers the string
 * lists, and the constructor loads them through update; callers can also call update later to
 * replace the whole table. Each method here reads or writes the table under lock, so a lookup sees
 * either the old table or the new one, not a half-filled one.
 */
package io.github.obdania.network.okhttp.dns;

import io.github.obdania.network.log.Logger;
import io.github.obdania.network.utils.Hosts;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Dns;

public class LocalIpDns implements Dns {

  public final Object lock = new Object();
  public final Map<String, List<InetAddress>> ipTable;

  private LocalIpDns(final Map<String, List<String>> ipMap) {
    this.ipTable = new HashMap<>();
    update(ipMap);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * 清除指定host的本地IP
   *
   * @param host 域名
   */
  public void clearLocalIpList(String host) {
    synchronized (lock) {
      ipTable.remove(host);
    }
  }

  @Override
  public List<InetAddress> lookup(final String hostname) {
    synchronized (lock) {
      // Returns the stored list itself, not a copy.
      final List<InetAddress> addressList = ipTable.get(hostname);
      if (addressList == null || addressList.isEmpty()) {
        throw sneakyThrow(new UnknownHostException(hostname));
      }

      return addressList;
    }
  }

  @Override
  public String toString() {
    synchronized (lock){
      return ipTable==null||ipTable.isEmpty()? "[]": String.valueOf(ipTable);
    }
  }

  public void update(Map<String, List<String>> ipMap) {
    synchronized (lock) {
      // Clearing first means hosts missing from the new map lose their entries, and update(null)
      // leaves an empty table.
      ipTable.clear();
      if (ipMap == null ) {
        return;
      }
      Set<String> hosts = ipMap.keySet();
      for (String host : hosts) {
        List<String> ipList = ipMap.get(host);
        if (ipList != null && ipList.size() > 0) {
          List<InetAddress> addressList = new ArrayList<>();
          for (String ip : ipList) {
            InetAddress address = Hosts.toInetAddress(host, ip);
            // Strings that Hosts.toInetAddress turns into null are dropped, and a host stays only
            // if at least one of its strings parses. A host with two strings, one of which yields
            // null, keeps one address.
            if (address != null) {
              addressList.add(address);
            }
          }
          if (addressList.size() > 0) {
            ipTable.put(host, addressList);
          }
        }
      }
    }
  }

  // Throws a checked exception that the overridden lookup does not declare.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public static final class Builder {
    public final Map<String, List<String>> entries = new HashMap<>();
    public Logger logger;

    private Builder() {
    }

    public Builder add(String hostname, List<String> ips) {
      // A repeated hostname replaces its earlier list.
      entries.put(hostname, ips);
      return this;
    }

    public LocalIpDns build() {
      // update copies the entries into new lists during construction, so later add calls on this
      // builder do not reach the built instance.
      return new LocalIpDns(entries);
    }

    public Builder logger(Logger logger) {
      this.logger = logger;
      return this;
    }
  }
}
