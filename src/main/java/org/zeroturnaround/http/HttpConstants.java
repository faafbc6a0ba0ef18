/*
 * Declares no constants and no methods; the interface is empty.
 */
package org.zeroturnaround.http;

public interface HttpConstants {
}
