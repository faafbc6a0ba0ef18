package org.zeroturnaround.http.standard;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

/**
 * Accepts every host name; used when hostname verification is switched off.
 */
public class ZTAllowAllHostVerifier extends AllowAllHostnameVerifier {
  public static final ZTAllowAllHostVerifier INSTANCE = new ZTAllowAllHostVerifier();
}
