/*
 * Stand-in for kSOAP2's HttpTransportSE (kSOAP2 is not served by the registries here):
 * posts the envelope with its SOAPAction header and reads the answer into it.
 * A SOAP fault or an HTTP error is thrown as an IOException.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	/**
	 * This constructor is package-private here; kSOAP2 makes it public.
	 */
	HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(envelope.createRequestData());
			out.close();

			int iCode = connection.getResponseCode();
			InputStream in = iCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null)
				throw new IOException("HTTP error " + iCode);
			try {
				envelope.parse(in);
			} finally {
				in.close();
			}
			if (iCode >= 400) {
				envelope.bodyIn = null;
				throw new IOException("HTTP error " + iCode);
			}
		} finally {
			connection.disconnect();
		}
	}
}
