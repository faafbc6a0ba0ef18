/*
 * Extends DefaultHttpClient and only passes the given connection manager to its constructor.
 */
package org.zeroturnaround.http.apache;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

class Java14DefaultHttpClient extends DefaultHttpClient {
  Java14DefaultHttpClient(ClientConnectionManager connectionManager) {
    super(connectionManager);
  }
}
