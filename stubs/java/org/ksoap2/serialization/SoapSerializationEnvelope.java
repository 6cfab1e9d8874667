/*
 * Stand-in for kSOAP2's SoapSerializationEnvelope (kSOAP2 is not served by the registries here):
 * writes the request as a SOAP 1.1 envelope and reads the answer's body into SoapObjects
 * (elements with child elements) and SoapPrimitives (text-only or empty elements).
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	// Request properties in the method's namespace too
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	// The first child of the method's response: its result
	public Object getResponse() {
		SoapObject response = (SoapObject) bodyIn;
		return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
	}

	public byte[] createRequestData() throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		String sTag = (dotNet ? "" : "n0:") + request.getName();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>");
		sb.append("<" + sTag + (dotNet ? " xmlns=\"" : " xmlns:n0=\"") + escape(request.getNamespace()) + "\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			String sName = request.getPropertyName(i);
			sb.append("<" + sName + ">" + escape(String.valueOf(request.getProperty(i))) + "</" + sName + ">");
		}
		sb.append("</" + sTag + "></soap:Body></soap:Envelope>");
		return sb.toString().getBytes("UTF-8");
	}

	// Reads the answer; a SOAP fault is thrown with its faultstring
	public void parse(InputStream in) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
			body = children((Element) envelope.getElementsByTagNameNS(ENV, "Body").item(0)).get(0);
		} catch (Exception e) {
			throw new IOException("Not a SOAP answer: " + e, e);
		}
		// The fault is thrown here at once; kSOAP2 keeps it in bodyIn as a SoapFault, which
		// getResponse then throws.
		if (body.getLocalName().equals("Fault")) {
			Node faultString = body.getElementsByTagName("faultstring").item(0);
			throw new IOException(faultString == null ? "SOAP fault" : faultString.getTextContent());
		}
		bodyIn = toSoapObject(body);
	}

	private static SoapObject toSoapObject(Element element) {
		SoapObject soapObject = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Element child : children(element)) {
			soapObject.addProperty(child.getLocalName(), children(child).isEmpty()
					? new SoapPrimitive(child.getTextContent()) : toSoapObject(child));
		}
		return soapObject;
	}

	private static ArrayList<Element> children(Element element) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element)
				list.add((Element) node);
		}
		return list;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
