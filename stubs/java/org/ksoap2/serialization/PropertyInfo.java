/*
 * Stand-in for ksoap2-android (SOAP client): the name and value of one property.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	public String name;
	public Object value;
}
