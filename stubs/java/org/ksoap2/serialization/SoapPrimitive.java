/*
 * Stand-in for kSOAP2's SoapPrimitive (kSOAP2 is not served by the registries here):
 * an element holding only text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String value;

	/**
	 * This constructor takes only the text and is package-private; kSOAP2's is public and takes
	 * namespace, name and value.
	 */
	SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
