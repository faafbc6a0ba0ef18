/*
 * Collects a URL, ordered parameters, headers and an optional timeout for one HTTP call. The
 * parameters are not kept in encoded form: urlFor decides where they go by the method, and
 * urlEncodedParams turns them into one form-encoded string, either for the query or for a POST
 * body.
 */
package org.zeroturnaround.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Request {
  public static class Pair {
    public final String key;
    public final String value;

    public Pair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  private final String url;
  /**
   * Insertion order is kept and duplicate keys are allowed; each pair is encoded separately.
   */
  private final List<Pair> params = new ArrayList<Pair>();
  private final List<Pair> headers = new ArrayList<Pair>();
  /**
   * In milliseconds; null until set.
   */
  private Integer timeout;

  public Request(String url) {
    this.url = url;
  }

  public void addParam(String key, String value) {
    params.add(new Pair(key, value));
  }

  public void addHeader(String key, String value) {
    headers.add(new Pair(key, value));
  }

  public Iterable<Pair> getHeaders() {
    return headers;
  }

  public Integer getTimeout() {
    return timeout;
  }

  public void setTimeout(Integer timeout) {
    this.timeout = timeout;
  }

  /**
   * POST sends its parameters in the body; any other method gets them as the query string.
   */
  public URL urlFor(String method) throws MalformedURLException, UnsupportedEncodingException {
    // An empty parameter list also returns the URL exactly as given, with no stray "?".
    if ("POST".equals(method) || params.isEmpty()) {
      return new URL(url);
    }
    return new URL(url + (url.contains("?") ? "&" : "?") + urlEncodedParams());
  }

  public String urlEncodedParams() throws UnsupportedEncodingException {
    StringBuilder result = new StringBuilder();
    for (Pair param : params) {
      // The "&" goes only between pairs, so nothing leads or trails and no params give "".
      if (result.length() > 0) {
        result.append('&');
      }
      // Uses form encoding, so "a b&c" becomes "a+b%26c".
      result.append(URLEncoder.encode(param.key, "UTF-8")).append('=').append(URLEncoder.encode(param.value, "UTF-8"));
    }
    return result.toString();
  }
}
