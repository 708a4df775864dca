/*
 * Supplies a trust manager array for an SSL context that performs no certificate checks.
 */
package io.github.obdania.network.okhttp;

import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Used only with trustAllCertsAndHosts(true).
 */
public class SSLSocketFactoryProxy {
  /**
   * One trust manager that accepts every certificate chain.
   */
  public static TrustManager[] getTrustManager() {
    // Both check methods return without throwing, and returning is how an X509TrustManager accepts
    // a chain, so every chain passes.
    return new TrustManager[]{new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        // Reports no accepted issuers.
        return new X509Certificate[0];
      }
    }};
  }
}
