/*
 * Starts real HTTP and HTTPS servers on the loopback address and drives HttpClientProvider against
 * them. Most servers echo what they received, so each test checks the exact method, URI, headers
 * and body that went out. Every server goes through serve, which records it so the @After method
 * can stop it. JUnit makes a new instance per test, so settings changed on the shared direct
 * provider do not carry over between tests. Other tests cover proxies with and without
 * credentials, HTTPS trust and hostname checks, timeouts and redirects.
 */
package org.zeroturnaround.http.apache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.impl.client.LaxRedirectStrategy;
import org.junit.After;
import org.junit.Test;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.http.Request;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpClientProviderTest {
  private final List<HttpServer> servers = new ArrayList<HttpServer>();
  /**
   * The proxy lambda returns null for every URL, so no request made through this provider uses a
   * proxy.
   */
  private final HttpClientProvider direct = new HttpClientProvider(url -> null);

  /** Answers with the method, URI, X-Test and Content-Type headers and body it received. */
  private static final HttpHandler ECHO = exchange -> {
    // The "\A" delimiter makes the whole body a single token; an empty body has no token and
    // echoes as "".
    Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
    // A missing header prints as "null", so a bare GET echoes as "GET /path null null " with a
    // trailing space.
    reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
        + exchange.getRequestHeaders().getFirst("X-Test") + " " + exchange.getRequestHeaders().getFirst("Content-Type")
        + " " + (body.hasNext() ? body.next() : ""));
  };

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes("UTF-8");
    // The length sets Content-Length and must be sent before the body; closing the stream ends the
    // exchange.
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private int serve(HttpServer server, HttpHandler handler) throws IOException {
    // Port 0 lets the system pick a free port, and backlog 0 takes the default queue length.
    server.bind(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", handler);
    server.start();
    // Without this record, stopServers could not stop the server.
    servers.add(server);
    return server.getAddress().getPort();
  }

  private String http(HttpHandler handler) throws IOException {
    // The context on "/" catches every path, so "/path" and any redirect target reach the handler.
    return "http://127.0.0.1:" + serve(HttpServer.create(), handler) + "/path";
  }

  @After
  public void stopServers() {
    for (HttpServer server : servers) {
      // A delay of 0 stops at once without waiting for open exchanges.
      server.stop(0);
    }
  }

  @Test
  public void getSendsParamsAsQueryAndHeaders() throws Exception {
    Request request = new Request(http(ECHO) + "?x=1");
    request.addParam("q", "a b&c");
    request.addParam("n", "2");
    request.addHeader("X-Test", "yes");
    // The URL already holds "?x=1", so params follow with "&"; "a b&c" is sent as "a+b%26c", and
    // GET carries no Content-Type and no body.
    assertEquals("GET /path?x=1&q=a+b%26c&n=2 yes null ", direct.executeRequest("GET", request).body);
  }

  @Test
  public void postSendsParamsFormEncodedInBody() throws Exception {
    Request request = new Request(http(ECHO));
    request.addParam("q", "a b&c");
    request.addParam("n", "2");
    // For POST the URL stays bare and the same pairs arrive form-encoded in the body, with the
    // form content type set.
    assertEquals("POST /path null application/x-www-form-urlencoded q=a+b%26c&n=2",
        direct.executeRequest("POST", request).body);
  }

  @Test
  public void deleteUsesBarePathAndAcceptsNoContent() throws Exception {
    assertEquals("DELETE /path null null ", direct.executeRequest("DELETE", new Request(http(ECHO))).body);
    Request noContent = new Request(http(exchange -> {
      // Length -1 sends a 204 with no body at all, which the provider must still turn into a
      // Response.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    }));
    assertEquals(204, direct.executeRequest("DELETE", noContent).status);
  }

  @Test
  public void otherMethodsAreRejected() throws Exception {
    Request request = new Request(http(ECHO));
    assertThrows(UnsupportedOperationException.class, () -> direct.executeRequest("PUT", request));
    // Method names are matched case by case, so lowercase "get" is refused like PUT.
    assertThrows(UnsupportedOperationException.class, () -> direct.executeRequest("get", request));
  }

  @Test(timeout = 10000)
  public void unansweredRequestTimesOut() throws Exception {
    // The handler never answers, so only the 200 ms timeout can end the call; the 10 s JUnit limit
    // stops the test if that timeout fails.
    Request request = new Request(http(exchange -> { }));
    request.setTimeout(200);
    assertThrows(SocketTimeoutException.class, () -> direct.executeRequest("GET", request));
  }

  @Test
  public void proxyIsUsedWithAndWithoutCredentials() throws Exception {
    String credentials = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes("UTF-8"));
    int proxyPort = serve(HttpServer.create(), exchange -> {
      // The proxy echoes only when it sees these exact Basic credentials and otherwise asks for
      // them with 407.
      if (credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
        ECHO.handle(exchange);
      } else {
        exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
        reply(exchange, 407, "authenticate");
      }
    });
    String target = http(ECHO);
    Request request = new Request(target);
    // Through a proxy the request line carries the full target URL, so the echo shows target
    // rather than "/path".
    assertEquals("GET " + target + " null null ",
        new HttpClientProvider(url -> new ProxySettings("127.0.0.1", proxyPort, "user", "secret"))
            .executeRequest("GET", request).body);
    // Without a user or password the 407 challenge cannot be answered, so its status comes back as
    // the result.
    assertEquals(407, new HttpClientProvider(url -> new ProxySettings("127.0.0.1", proxyPort, null, null))
        .executeRequest("GET", request).status);
    // The same request sent directly shows only the path, proving the first call went through the
    // proxy.
    assertEquals("GET /path null null ", direct.executeRequest("GET", request).body);
  }

  /** An HTTPS echo server whose self-signed certificate names example.invalid, not 127.0.0.1. */
  private Request httpsRequest() throws Exception {
    File keyStoreFile = File.createTempFile("server", ".p12");
    // The temp file is deleted so keytool creates the store itself under that name; deleteOnExit
    // removes it after the run.
    keyStoreFile.delete();
    keyStoreFile.deleteOnExit();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keyalg", "RSA", "-dname", "CN=example.invalid", "-storetype", "PKCS12",
        "-keystore", keyStoreFile.getPath(), "-storepass", "changeit").inheritIO().start();
    // A non-zero exit means no key store was made, and the test stops here.
    assertEquals(0, keytool.waitFor());
    char[] password = "changeit".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStoreFile)) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    // Null trust managers and random source take the defaults; the server needs only its own key.
    context.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create();
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    return new Request("https://127.0.0.1:" + serve(server, ECHO) + "/path");
  }

  @Test
  public void httpsUsesDefaultTrustOrCallersStrategy() throws Exception {
    Request request = httpsRequest();
    direct.setVerifyHostnames(false);
    // With hostname checks off, the self-signed certificate is still refused by the JVM's default
    // trust.
    assertThrows(SSLException.class, () -> direct.executeRequest("GET", request));
    direct.setTrustStrategy((chain, authType) -> true);
    // A strategy that trusts every chain lets the same call succeed.
    assertEquals(200, direct.executeRequest("GET", request).status);
  }

  @Test
  public void hostnameVerificationCanBeSwitchedOff() throws Exception {
    Request request = httpsRequest();
    direct.setTrustStrategy((chain, authType) -> true);
    // All chains are trusted here, so this failure comes only from the name mismatch.
    assertThrows(SSLException.class, () -> direct.executeRequest("GET", request));
    direct.setVerifyHostnames(false);
    assertEquals(200, direct.executeRequest("GET", request).status);
  }

  @Test
  public void redirectStrategyFollowsPostRedirect() throws Exception {
    Request request = new Request(http(exchange -> {
      if (exchange.getRequestURI().getPath().equals("/path")) {
        exchange.getResponseHeaders().add("Location", "/other");
        reply(exchange, 302, "moved");
      } else {
        ECHO.handle(exchange);
      }
    }));
    // By default a 302 answer to POST is not followed and comes back as is.
    assertEquals(302, direct.executeRequest("POST", request).status);
    direct.setRedirectStrategy(new LaxRedirectStrategy());
    // The lax strategy follows the redirect as a GET to /other; the first 10 characters are "GET
    // /other".
    assertEquals("GET /other", direct.executeRequest("POST", request).body.substring(0, 10));
  }
}
