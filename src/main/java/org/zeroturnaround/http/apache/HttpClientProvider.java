/*
 * Runs GET, DELETE and POST requests through Apache HttpClient, building a new client and
 * single-connection manager for each call. Each call registers plain http on port 80 and https on
 * port 443, with the HTTPS socket factory obtained from HttpsSocketFactoryLock using the
 * configured trust strategy and hostname verifier. The redirect strategy, the request timeout and
 * a per-URL proxy from the ProxyProvider are applied to the client before the request is built.
 * The body is read as a string and returned with the status code, and the client is closed in a
 * finally block. Setters affect only calls made after them.
 */
package org.zeroturnaround.http.apache;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.http.HttpConstants;
import org.zeroturnaround.http.HttpProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.ZTTrustStrategy;
import org.zeroturnaround.http.standard.ZTAllowAllHostVerifier;

public class HttpClientProvider implements HttpProvider, HttpConstants {
  private static final Logger log = LoggerFactory.getLogger(HttpClientProvider.class);

  /**
   * Defaults to true; false swaps in the allow-all verifier when the socket factory is chosen.
   */
  private boolean verifyHostnames = true;
  /**
   * Stays null until setTrustStrategy is called and is passed on unchanged to the socket factory
   * lookup.
   */
  private TrustStrategy trustStrategy;
  private final ProxyProvider proxyProvider;
  private RedirectStrategy redirectStrategy;
  
  public HttpClientProvider(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
  }
  
  public Response executeRequest(String requestMethod, Request request) throws IOException, GeneralSecurityException {
    URL url = request.urlFor(requestMethod);
    
    // A fresh manager per call means no connection is reused between requests.
    SingleClientConnManager connectionManager =
      new SingleClientConnManager(createRegistry());
    DefaultHttpClient httpClient = new Java14DefaultHttpClient(connectionManager );
    try {
      if(redirectStrategy != null) {
        httpClient.setRedirectStrategy(redirectStrategy);
      }
      // One value serves as both the connect timeout and the socket read timeout; a null timeout
      // leaves the client defaults.
      if (request.getTimeout() != null) {
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), request.getTimeout());
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), request.getTimeout());
      }
      if (proxyProvider != null) {
        // check if we need to use HTTP proxy
        ProxySettings proxy = proxyProvider.getProxyFor(url);
        // Logged before the null check, so a URL without a proxy logs "null".
        log.info("Using proxy: " + proxy + " for URL [" + url + "]");
        if (proxy != null) {
          httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
              new HttpHost(proxy.proxyHost, proxy.proxyPort));
          // Credentials are scoped to the proxy's host and port only; without a user the proxy is
          // used unauthenticated.
          if (proxy.proxyUser != null) {
            httpClient.getCredentialsProvider().setCredentials(
                new AuthScope(proxy.proxyHost, proxy.proxyPort),
                new UsernamePasswordCredentials(proxy.proxyUser, proxy.proxyPassword)
                );
          }
        }
      }
      
      HttpRequestBase httpRequest = null;
      if ("GET".equals(requestMethod)) {
        httpRequest = new HttpGet(url.toExternalForm());
      } else if ("DELETE".equals(requestMethod)) {
        httpRequest = new HttpDelete(url.toExternalForm());
      } else if ("POST".equals(requestMethod)) {
        HttpPost method = new HttpPost(url.toExternalForm());
        method.setHeader("Content-Type", "application/x-www-form-urlencoded");
        method.setEntity(new StringEntity(request.urlEncodedParams()));
        httpRequest = method;
      }
      
      // Any other method, or a different case such as "get", ends up here; the finally block still
      // closes the client.
      if (httpRequest == null) {
        throw new UnsupportedOperationException("HTTP Method " + requestMethod + " not implemented.");
      }
      
      // setHeader replaces an earlier header of the same name, so for duplicate keys the last one
      // wins, and a caller header can override the POST Content-Type.
      for (Request.Pair header : request.getHeaders()) {
          httpRequest.setHeader(header.key, header.value);
      }
      
      return executeHttpMethod(httpClient, httpRequest);
    } finally {
      // By this point executeHttpMethod has already read the whole body, so closing does not cut
      // off the response.
      httpClient.close();
    }
  }

  private SchemeRegistry createRegistry() throws GeneralSecurityException {
    SchemeRegistry registry = new SchemeRegistry();
    registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
    registry.register(new Scheme("https", 443, sslSocketFactory()));
    return registry;
  }

  private SSLSocketFactory sslSocketFactory() throws GeneralSecurityException {
    // Browser-compatible checking when verification is on, otherwise the allow-all verifier.
    X509HostnameVerifier hostnameVerifier = verifyHostnames? 
      SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER : ZTAllowAllHostVerifier.INSTANCE;
    return HttpsSocketFactoryLock.getFactory(trustStrategy, hostnameVerifier);
  }

  private Response executeHttpMethod(HttpClient client, HttpUriRequest method) throws IOException {
    HttpResponse resp = client.execute(method);
    // The whole body is read into memory; UTF-8 is used only when the entity declares no charset.
    // A response without a body, such as 204 No Content, gives an empty string.
    String responseBody = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), "UTF-8");
    return new Response(resp.getStatusLine().getStatusCode(), responseBody);
  }

  public void setVerifyHostnames(boolean verifyHostnames) {
    this.verifyHostnames = verifyHostnames;
  }

  public void setTrustStrategy(ZTTrustStrategy trustStrategy) {
    // The given strategy is wrapped into HttpClient's TrustStrategy type, which is the type the
    // socket factory lookup takes.
    this.trustStrategy = new TrustStrategyWrapper(trustStrategy);
  }

  public void setRedirectStrategy(RedirectStrategy redirectStrategy) {
    this.redirectStrategy = redirectStrategy;
  }
}
