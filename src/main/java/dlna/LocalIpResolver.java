/*
 * Picks a local IPv4 address for this host. When the system property dlna.interface is set, only
 * that interface is consulted and its first IPv4 address is returned, or null. Otherwise the up,
 * non-loopback interfaces are sorted by a name-based priority. The result is the first site-local
 * IPv4 address on the highest-ranked interface that has one, or null if none does.
 */
package dlna;

import kotlin.text.StringsKt;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public final class LocalIpResolver {
  public static final LocalIpResolver INSTANCE = new LocalIpResolver();

  public final String localIpAddress() {
    // The setting dlna.interface (e.g. lo) names the one interface to use, for runs and tests.
    String configured = System.getProperty("dlna.interface");
    if (configured != null) {
      try {
        // On this path loopback and non-site-local IPv4 addresses are accepted, unlike the
        // automatic scan below.
        for (InetAddress address : Collections.list(NetworkInterface.getByName(configured).getInetAddresses())) {
          if (address instanceof Inet4Address) {
            return address.getHostAddress();
          }
        }
      } catch (Throwable thrown) {
        // An unknown interface gives no address.
      }
      // Once the property is set the automatic scan is never used, even when the named interface
      // yields nothing.
      return null;
    }
    List<NetworkInterface> installedInterfaces;
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      // A null enumeration or a failure listing interfaces both leave an empty list, which makes
      // the method return null.
      installedInterfaces = interfaces != null
          ? Collections.list(interfaces)
          : Collections.<NetworkInterface>emptyList();
    } catch (Throwable thrown) {
      installedInterfaces = Collections.emptyList();
    }
    List<NetworkInterface> activeInterfaces = new ArrayList<>();
    for (NetworkInterface networkInterface : installedInterfaces) {
      boolean isUp;
      try {
        // An interface whose state cannot be read is skipped rather than aborting the scan.
        isUp = networkInterface.isUp() && !networkInterface.isLoopback();
      } catch (Throwable thrown) {
        isUp = false;
      }
      if (isUp) {
        activeInterfaces.add(networkInterface);
      }
    }
    // Highest priority interfaces are tried first
    Collections.sort(activeInterfaces, new PriorityComparator());
    // Collections.sort is stable, so interfaces of equal priority, such as eth0 and en0 at 3, keep
    // the order the system listed them in.
    for (NetworkInterface iface : activeInterfaces) {
      List<InetAddress> addresses = Collections.list(iface.getInetAddresses());
      Inet4Address siteLocal = null;
      for (InetAddress address : addresses) {
        if (address instanceof Inet4Address && !address.isLoopbackAddress() && address.isSiteLocalAddress()) {
          siteLocal = (Inet4Address) address;
          break;
        }
      }
      if (siteLocal != null) {
        String result = siteLocal.getHostAddress();
        if (result != null && !StringsKt.isBlank(result)) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Ranks by name prefix, case-insensitively: wlan 5, wifi 4, eth or en 3, ap 2, rmnet, tun or
   * docker -1, anything else or null 0; e.g. "WLAN0" gives 5.
   */
  public final int interfacePriority(String name) {
    String lower = (name == null ? "" : name).toLowerCase(Locale.ROOT);
    if (lower.startsWith("wlan")) {
      return 5;
    }
    if (lower.startsWith("wifi")) {
      return 4;
    }
    if (!lower.startsWith("eth") && !lower.startsWith("en")) {
      if (lower.startsWith("ap")) {
        return 2;
      }
      if (lower.startsWith("rmnet") || lower.startsWith("tun") || lower.startsWith("docker")) {
        return -1;
      }
      return 0;
    }
    return 3;
  }

  // Orders interfaces by descending priority
  public static final class PriorityComparator implements Comparator<NetworkInterface> {
    @Override
    public final int compare(NetworkInterface a, NetworkInterface b) {
      LocalIpResolver resolver = LocalIpResolver.INSTANCE;
      // Comparing b's priority against a's is what reverses the natural ascending order.
      return Integer.compare(resolver.interfacePriority(b.getName()), resolver.interfacePriority(a.getName()));
    }
  }
}
