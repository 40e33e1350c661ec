/*
 * Stand-in for ksoap2-android (a SOAP client no registry here serves): the SOAP 1.1 envelope.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;
	public Object bodyIn;

	/**
	 * The version is ignored here, unlike ksoap2, whose constructor stores it and sets the
	 * envelope's namespaces to match it.
	 */
	public SoapEnvelope(int version) {
	}
}
