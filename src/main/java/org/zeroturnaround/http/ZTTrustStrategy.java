package org.zeroturnaround.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface ZTTrustStrategy {
  /**
   * True means the chain is trusted without the JVM's own check.
   */
  boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;
}
