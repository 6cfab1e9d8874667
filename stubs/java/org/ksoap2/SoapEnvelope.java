/*
 * Stand-in for kSOAP2's SoapEnvelope (kSOAP2 is not served by the registries here),
 * written from the app's calls: SOAP 1.1 only.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;

	// The answer's body element (the method's response), read by the transport
	public Object bodyIn;

	// The request to send
	public Object bodyOut;

	/**
	 * The version is ignored here; kSOAP2 keeps it and picks the envelope namespaces by it.
	 */
	public SoapEnvelope(int version) {
	}
}
