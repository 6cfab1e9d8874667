/*
 * Stand-in for kSOAP2's HttpsTransportSE (kSOAP2 is not served by the registries here):
 * the same call over HttpsURLConnection, so its default socket factory and host-name
 * verifier apply, with the given connect and read timeout.
 */
package org.ksoap2.transport;

public class HttpsTransportSE extends HttpTransportSE {

	public HttpsTransportSE(String host, int port, String file, int timeout) {
		super("https://" + host + ":" + port + file, timeout);
	}
}
