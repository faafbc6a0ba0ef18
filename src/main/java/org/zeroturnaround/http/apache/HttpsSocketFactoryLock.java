package org.zeroturnaround.http.apache;

import java.security.GeneralSecurityException;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;

class HttpsSocketFactoryLock {
  /**
   * A null trust strategy leaves the JVM's default trust store alone in charge.
   */
  static synchronized SSLSocketFactory getFactory(TrustStrategy trustStrategy, X509HostnameVerifier hostnameVerifier)
      throws GeneralSecurityException {
    return new SSLSocketFactory(trustStrategy, hostnameVerifier);
  }
}
