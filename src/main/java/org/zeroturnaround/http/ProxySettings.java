/*
 * Holds one proxy's host, port, user and password in final fields, as returned by a ProxyProvider
 * for a URL.
 */
package org.zeroturnaround.http;

public class ProxySettings {
  public final String proxyHost;
  public final int proxyPort;
  public final String proxyUser;
  public final String proxyPassword;

  public ProxySettings(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
  }

  /**
   * Gives only host and port, so the user and password never appear in the text.
   */
  public String toString() {
    return proxyHost + ":" + proxyPort;
  }
}
