/*
 * Stand-in for ksoap2-android (SOAP client): writes the request SoapObject as the body of
 * a SOAP 1.1 envelope and reads the response body back into SoapObjects and SoapPrimitives.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/**
	 * Nothing in this stub reads this flag, unlike ksoap2, where it switches to .NET-style
	 * encoding.
	 */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	public String write() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
		xml.append('<').append(request.getName()).append(" xmlns=\"").append(request.getNamespace()).append("\">");
		writeProperties(request, xml);
		xml.append('<').append('/').append(request.getName()).append("></v:Body></v:Envelope>");
		return xml.toString();
	}

	private static void writeProperties(SoapObject object, StringBuilder xml) {
		PropertyInfo info = new PropertyInfo();
		for (int i = 0; i < object.getPropertyCount(); i++) {
			object.getPropertyInfo(i, info);
			xml.append('<').append(info.name).append('>');
			if (info.value instanceof SoapObject)
				writeProperties((SoapObject) info.value, xml);
			else if (info.value != null)
				xml.append(info.value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			xml.append("</").append(info.name).append('>');
		}
	}

	/** Reads the envelope; the response body becomes bodyIn. A SOAP fault is an IOException. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Body")) {
				while (parser.next() != XmlPullParser.START_TAG)
					if (parser.getEventType() == XmlPullParser.END_TAG)
						return;
				if (parser.getName().equals("Fault")) {
					SoapObject fault = (SoapObject) read(parser);
					throw new IOException("SOAP fault: " + fault.getProperty("faultstring"));
				}
				bodyIn = read(parser);
				return;
			}
		}
	}

	private static Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(parser.getNamespace(), "anyType");
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				object.addProperty(name, read(parser));
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		if (object.getPropertyCount() == 0 && text.length() > 0)
			return new SoapPrimitive(parser.getNamespace(), parser.getName(), text.toString());
		return object;
	}
}
