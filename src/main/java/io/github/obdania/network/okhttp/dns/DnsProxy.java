/*
 * Wraps another Dns with a label and a Logger, then copies each answer and removes loopback
 * addresses before returning it. SmartDns builds one of these per configured resolver and sets its
 * logger. lookup and filterLoopbackAddresses call the logger without a null check, so setLogger
 * must run before the first lookup.
 */
package io.github.obdania.network.okhttp.dns;

import io.github.obdania.network.log.Logger;
import io.github.obdania.network.utils.CollectionUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import okhttp3.Dns;

import okhttp3.dnsoverhttps.DnsOverHttps;

public class DnsProxy implements Dns {

  public final Dns dns;
  public final String typeName;
  public Logger logger;

  /**
   * The identity check against Dns.SYSTEM comes first, so that exact instance is always labelled
   * SYSTEM. Other resolvers are labelled by their type, and anything else is CUSTOM.
   */
  public DnsProxy(Dns dns) {
    if (dns == Dns.SYSTEM) {
      typeName = "SYSTEM";
    } else if (dns instanceof LocalIpDns) {
      typeName = "LOCAL";
    } else if (dns instanceof SmartDns) {
      typeName = "SMART";
    } else {
      typeName = "CUSTOM";
    }
    this.dns = dns;
  }

  /**
   * Keeps the caller's label as it is; SmartDns passes a provider label or the DOH URL itself.
   */
  public DnsProxy(String typeName, Dns dns) {
    this.typeName = typeName;
    this.dns = dns;
  }

  /**
   * Edits the given list in place through its iterator, so the list must support remove.
   */
  public final void filterLoopbackAddresses(List<InetAddress> ips) {
    Iterator<InetAddress> iterator = ips.iterator();
    while (iterator.hasNext()) {
      final InetAddress address = iterator.next();
      if (address.isLoopbackAddress()) {
        if (logger.isDebug()) {
          logger.d("okhttp_.DnsProxy","filter "+address);
        }
        iterator.remove();
      }
    }
  }

  public Dns getDns() {
    return dns;
  }

  public String getTypeName() {
    return typeName;
  }

  @Override
  public List<InetAddress> lookup(String hostname) throws UnknownHostException {
    if (logger.isDebug()) {
      logger.d("okhttp_.DnsProxy","" + typeName + " start " + hostname);
    }
    // Filtered on a copy: the resolver's list may be fixed-size, immutable or its own stored list.
    List<InetAddress> ips=CollectionUtil.convertArraysListDirect(dns.lookup(hostname));
    filterLoopbackAddresses(ips);
    if (logger.isDebug()) {
      logger.d("okhttp_.DnsProxy","" + typeName + " end " + ips);
    }
    return ips;
  }

  public DnsProxy setLogger(Logger logger) {
    this.logger = logger;
    return this;
  }

  @Override
  public String toString() {
    String s="DNS::" + typeName;
    // A local table prints its entries and a DOH resolver prints its URL; any other resolver
    // prints only the label.
    if (dns instanceof LocalIpDns) {
      return s+" "+dns;
    }else if (dns instanceof DnsOverHttps) {
      return s+" "+((DnsOverHttps)dns).url();
    }else {
      return s;
    }
  }
}
