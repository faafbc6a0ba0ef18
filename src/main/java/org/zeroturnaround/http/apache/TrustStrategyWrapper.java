/*
 * Adapts the program's ZTTrustStrategy to the library's TrustStrategy interface, so a caller's own
 * trust decision can be handed to the library's SSL code; each call and any CertificateException
 * pass through unchanged.
 */
package org.zeroturnaround.http.apache;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;
import org.zeroturnaround.http.ZTTrustStrategy;

class TrustStrategyWrapper implements TrustStrategy {
  private final ZTTrustStrategy trustStrategy;

  TrustStrategyWrapper(ZTTrustStrategy trustStrategy) {
    this.trustStrategy = trustStrategy;
  }

  public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    return trustStrategy.isTrusted(chain, authType);
  }
}
