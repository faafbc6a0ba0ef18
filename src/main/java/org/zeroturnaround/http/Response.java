/*
 * Holds a response's status code and body text in final fields.
 */
package org.zeroturnaround.http;

public class Response {
  public final int status;
  public final String body;

  public Response(int status, String body) {
    this.status = status;
    this.body = body;
  }
}
