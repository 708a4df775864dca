package io.github.obdania.network.okhttp;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Used only with trustAllCertsAndHosts(true): accepts every host name.
 */
public class HostnameNotVerifier implements HostnameVerifier {
  @Override
  public boolean verify(String hostname, SSLSession session) {
    return true;
  }
}
