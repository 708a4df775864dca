/*
 * Static entry point that picks the V3 or V4 implementation once, when the class loads, and
 * forwards each accessor to it.
 */
package io.github.obdania.network.okhttp.compat;

public class NetworkCompat {

  public static INetworkCompat compat;

  static {
    INetworkCompat networkCompat;
    try {
      // okhttp3.RealCall is the 3.x location of the call class, so a failed lookup selects V4.
      Class.forName("okhttp3.RealCall");
      networkCompat = new V3();
    } catch (ClassNotFoundException e) {
      networkCompat = new V4();
    }
    compat = networkCompat;
  }

  public static INetworkCompat.IClient client() {
    return compat.client();
  }

  /**
   * Always returns false, so SmartDns never skips its built-in DOH URLs.
   */
  public static boolean isSystemLessLollipop() {
    return false;
  }

  public static INetworkCompat.IRequestBody requestBody() {
    return compat.requestBody();
  }

  public static INetworkCompat.IResponseBody responseBody() {
    return compat.responseBody();
  }
}
