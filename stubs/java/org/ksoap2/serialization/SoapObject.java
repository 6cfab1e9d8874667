/*
 * Stand-in for kSOAP2's SoapObject (kSOAP2 is not served by the registries here):
 * an element with named properties, kept in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final ArrayList<String> propertyNames = new ArrayList<String>();
	private final ArrayList<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String propertyName, Object value) {
		propertyNames.add(propertyName);
		propertyValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	public Object getProperty(int index) {
		return propertyValues.get(index);
	}

	public String getPropertyAsString(String propertyName) {
		int index = propertyNames.indexOf(propertyName);
		if (index < 0)
			throw new RuntimeException("illegal property: " + propertyName);
		return String.valueOf(propertyValues.get(index));
	}

	String getPropertyName(int index) {
		return propertyNames.get(index);
	}

	/**
	 * These accessors are package-private here; kSOAP2 makes getNamespace and getName public.
	 */
	String getNamespace() {
		return namespace;
	}

	String getName() {
		return name;
	}
}
