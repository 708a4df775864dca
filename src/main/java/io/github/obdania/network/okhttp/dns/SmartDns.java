/*
 * Resolves host names through one resolver at a time from an ordered list, checking a cache before
 * each lookup. The constructor turns each builder item into a DnsProxy that shares this logger,
 * then sets the cache and the start index; an item may be a DnsProxy, another Dns or a DOH URL.
 * lookup asks only the resolver at currentIndex and throws when it fails or returns nothing.
 * Moving to the next resolver is left to the caller, who calls switchToNextDns and retries while
 * it returns true.
 */
package io.github.obdania.network.okhttp.dns;

import io.github.obdania.network.log.AndroidLogger;
import io.github.obdania.network.log.Logger;
import io.github.obdania.network.okhttp.compat.NetworkCompat;
import io.github.obdania.network.okhttp.dns.cache.DnsNoneCache;
import io.github.obdania.network.okhttp.dns.cache.LoggerDnsCache;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * 智能DNS
 */
public class SmartDns implements Dns {

  /**
   * Kept in builder order; currentIndex points into this list.
   */
  public final List<DnsProxy> dnsProxies = new LinkedList<>();
  public final LoggerDnsCache dnsCache;
  public final AtomicInteger currentIndex;
  /**
   * Set by the first lookup that misses the cache and never cleared, so a switchToNextDns before
   * any such lookup leaves the index alone.
   */
  public volatile boolean lookupStarted = false;
  public Logger logger;

  private SmartDns(Builder builder) {
    logger = builder.logger;
    if (logger == null) {
      logger = AndroidLogger.DEFAULT;
    }
    OkHttpClient client = builder.client;
    // The default client uses the same Dns.SYSTEM that addSystem adds, with timeouts in milliseconds.
    // The builder defaults of 10000 mean 10 seconds each.
    if (client == null) {
      client = new OkHttpClient.Builder()
          .dns(Dns.SYSTEM)
          .connectTimeout(builder.connectTimeout, TimeUnit.MILLISECONDS)
          .readTimeout(builder.readTimeout, TimeUnit.MILLISECONDS)
          .writeTimeout(builder.writeTimeout, TimeUnit.MILLISECONDS)
          .build();
    }
    boolean isSystemLessLollipop = NetworkCompat.isSystemLessLollipop();
    // Items are handled in the order they were added; anything other than a DnsProxy, Dns or
    // String aborts construction.
    for (Object item : builder.dnsList) {
      final DnsProxy proxy;
      if (item instanceof DnsProxy) {
        proxy = (DnsProxy) item;
      } else if (item instanceof Dns) {
        proxy = new DnsProxy((Dns) item);
      } else if (item instanceof String) {
        if (isSystemLessLollipop && (item.equals(Builder.TENCENT_DOH)
            || item.equals(Builder.ALI_DOH) || item.equals(Builder.X360_DOH))) {
          logger.w("okhttp_.DnsSmart", "not support " + item);
          continue;
        }
        // Each URL string becomes a DnsOverHttps that sends its queries through the client above;
        // HttpUrl.get throws IllegalArgumentException on a malformed URL.
        proxy = createProxy(client, (String) item);
      } else {
        throw new IllegalArgumentException("dns must be DnsProxy or Dns or String");
      }
      // Overrides any logger already set on a supplied DnsProxy.
      proxy.setLogger(logger);
      dnsProxies.add(proxy);
    }
    dnsCache = builder.dnsCache != null ? builder.dnsCache : new DnsNoneCache();
    dnsCache.setLogger(logger);
    int index = 0;
    // Out-of-range start indexes fall back to 0. With three proxies, startIndex 5 and startIndex
    // -1 both start at the first proxy.
    if (builder.startIndex >= 0 && builder.startIndex < dnsProxies.size()) {
      index = builder.startIndex;
    }
    currentIndex = new AtomicInteger(index);
    if (logger.isDebug()) {
      logger.d("okhttp_.DnsSmart", "start index:" + index);
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public final DnsProxy createProxy(OkHttpClient client, String url) {
    DnsOverHttps dns = new DnsOverHttps.Builder()
        .client(client)
        .url(HttpUrl.get(url))
        .build();
    return new DnsProxy(getProviderLabel(url), dns);
  }

  /**
   * The three built-in URLs map to short labels, and any other URL serves as its own label. A null
   * URL throws NullPointerException in the string switch.
   */
  public final String getProviderLabel(String url) {
    switch (url) {
      case Builder.ALI_DOH:
        return "ALI";
      case Builder.TENCENT_DOH:
        return "TENCENT";
      case Builder.X360_DOH:
        return "360";
    }
    return url;
  }

  /**
   * With three proxies, indexes 0 and 1 give true and 2 gives false. An empty list gives false,
   * since size - 1 is -1.
   */
  public boolean canSwitchDns() {
    return currentIndex.get() < (dnsProxies.size() - 1);
  }

  public void clearAllCache() {
    dnsCache.clear();
  }

  public void clearCache(String hostname) {
    logger.i("okhttp_.DnsSmart", "clear " + hostname);
    dnsCache.clear(hostname);
  }

  public DnsProxy getCurrentDns() {
    if (dnsProxies.size() > 0) {
      return dnsProxies.get(getCurrentDnsIndex());
    }
    return null;
  }

  public int getCurrentDnsIndex() {
    return currentIndex.get();
  }

  @Override
  public List<InetAddress> lookup(String hostname) throws UnknownHostException {
    if (dnsCache.isValid(hostname)) {
      final List<InetAddress> ips = dnsCache.get(hostname);
      // An empty cached list does not count as a hit and falls through to a fresh lookup.
      if (!ips.isEmpty()) {
        logger.i("okhttp_.DnsSmart", "use dns cache " + hostname + " " + ips);
        return ips;
      }
    }
    lookupStarted = true;
    // Only the current proxy is asked; an empty proxy list skips straight to the
    // UnknownHostException below.
    if (dnsProxies.size() > 0 && currentIndex.get() < dnsProxies.size()) {
      Dns dns = dnsProxies.get(currentIndex.get());
      logger.i("okhttp_.DnsSmart", "TRY " + dns);
      // An UnknownHostException from the proxy propagates unchanged, with nothing cached and the
      // index unchanged.
      List<InetAddress> addresses = dns.lookup(hostname);
      logger.i("okhttp_.DnsSmart", "lookup " + hostname + " " + addresses);
      // An empty answer is neither cached nor returned; this happens, for example, when DnsProxy
      // has removed every loopback address.
      if (addresses.size() > 0) {
        dnsCache.put(hostname, addresses);
        return addresses;
      }
    }
    throw sneakyThrow(new UnknownHostException(hostname + " lookup end"));
  }

  /**
   * Returns whether a retry is worthwhile, clearing the host's cache entry first so the retry
   * cannot reuse it. Before any lookup it returns true without moving. Otherwise it advances one
   * step, and at the last proxy it wraps to index 0 and returns false. With three proxies at index
   * 2, the index becomes 0 and the result is false.
   */
  public boolean switchToNextDns(String hostname) {
    dnsCache.clear(hostname);
    if (!lookupStarted) {
      if (logger.isDebug()) {
        logger.d("okhttp_.DnsSmart", "first lookup");
      }
      return true;
    }
    if (canSwitchDns()) {
      currentIndex.incrementAndGet();
      if (logger.isDebug()) {
        logger.d("okhttp_.DnsSmart", "to next " + currentIndex.get());
      }
      return true;
    }else {
      if (logger.isDebug()) {
        logger.d("okhttp_.DnsSmart", "reset");
      }
      currentIndex.set(0);
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("DNS_LIST:\n");
    for (Dns dns : dnsProxies) {
      builder.append(dns.toString()).append('\n');
    }
    return builder.toString();
  }

  // Throws a checked exception that the overridden lookup does not declare.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public static final class Builder {
    /**
     * These URLs are also the values that getProviderLabel and the constructor's skip check
     * compare against.
     */
    private static final String TENCENT_DOH = "https://doh.pub/dns-query";
    private static final String ALI_DOH = "https://dns.alidns.com/dns-query";
    private static final String X360_DOH = "https://doh.360.cn/dns-query";
    /**
     * Holds Strings, Dns objects and DnsProxy objects together. addDns also accepts a DnsProxy,
     * since DnsProxy implements Dns, and the constructor then uses it without wrapping it again.
     */
    public final List<Object> dnsList = new LinkedList<>();
    public Logger logger;
    public LoggerDnsCache dnsCache;
    public int startIndex = 0;
    /**
     * These timeouts are used only when no client is set through setClient.
     */
    public int connectTimeout = 10000;
    public int readTimeout = 10000;
    public int writeTimeout = 10000;
    public OkHttpClient client;

    private Builder() {

    }

    public Builder add360DOH() {
      return addDOH(X360_DOH);
    }

    public Builder addAliDOH() {
      return addDOH(ALI_DOH);
    }

    public Builder addDOH(String url) {
      dnsList.add(url);
      return this;
    }

    public Builder addDns(Dns dns) {
      dnsList.add(dns);
      return this;
    }

    /**
     * DnsProxy's identity check labels Dns.SYSTEM as SYSTEM.
     */
    public Builder addSystem() {
      dnsList.add(Dns.SYSTEM);
      return this;
    }

    public Builder addTencentDOH() {
      return addDOH(TENCENT_DOH);
    }

    public SmartDns build() {
      return new SmartDns(this);
    }

    public Builder connectTimeout(int connectTimeout) {
      this.connectTimeout = connectTimeout;
      return this;
    }

    public Builder dnsCache(LoggerDnsCache cache) {
      this.dnsCache = cache;
      return this;
    }

    public Builder logger(Logger logger) {
      this.logger = logger;
      return this;
    }

    public Builder readTimeout(int readTimeout) {
      this.readTimeout = readTimeout;
      return this;
    }

    public Builder setClient(OkHttpClient client) {
      this.client = client;
      return this;
    }

    /**
     * Not checked here; build replaces an out-of-range value with 0.
     */
    public Builder startIndex(int index) {
      this.startIndex = index;
      return this;
    }

    public Builder writeTimeout(int writeTimeout) {
      this.writeTimeout = writeTimeout;
      return this;
    }
  }
}
