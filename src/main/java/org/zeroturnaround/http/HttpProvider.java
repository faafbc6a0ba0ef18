/*
 * Sends a Request with a given HTTP method and returns its Response; two setters control hostname
 * verification and certificate trust.
 */
package org.zeroturnaround.http;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface HttpProvider {
  Response executeRequest(String requestMethod, Request request) throws IOException, GeneralSecurityException;

  void setVerifyHostnames(boolean verifyHostnames);

  void setTrustStrategy(ZTTrustStrategy trustStrategy);
}
