package org.zeroturnaround.http;

import java.net.URL;

public interface ProxyProvider {
  /**
   * Returns null where the URL needs no proxy.
   */
  ProxySettings getProxyFor(URL url);
}
