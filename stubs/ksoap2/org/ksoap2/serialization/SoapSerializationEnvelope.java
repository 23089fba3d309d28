// Stands in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2 is not served
// by Maven Central): writes bodyOut as a SOAP 1.1 request and reads the answer's body into
// SoapObjects and SoapPrimitives.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The properties go in the operation's namespace, as .NET services read them; else unqualified. */
	public boolean dotNet;
	public Object bodyOut;
	private SoapObject bodyIn;

	/** Only VER11 is spoken. */
	public SoapSerializationEnvelope(int version) {
	}

	public void write(OutputStream out) throws IOException {
		SoapObject op = (SoapObject) bodyOut;
		String tag = (dotNet ? "" : "n0:") + op.name;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"")
				.append(ENV).append("\"><v:Body><").append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(op.namespace).append("\">");
		for (int i = 0; i < op.names.size(); i++) {
			// Each value is written as bare text with no xsi:type attribute, whereas ksoap2 by
			// default adds one to each property.
			String value = String.valueOf(op.values.get(i)).replace("&", "&amp;").replace("<", "&lt;");
			sb.append('<').append(op.names.get(i)).append('>').append(value).append("</").append(op.names.get(i)).append('>');
		}
		sb.append("</").append(tag).append("></v:Body></v:Envelope>");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Keeps the body's first element, the XxxResponse. */
	public void parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Node body = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
		bodyIn = (SoapObject) ((SoapObject) read((Element) body)).getProperty(0);
	}

	/** The XxxResponse's first child, the XxxResult; null when it has none. */
	public Object getResponse() {
		// Only the first child is returned, and a SOAP Fault is not recognized, whereas ksoap2
		// returns a Vector when there are several children and throws a fault as SoapFault.
		return bodyIn.getPropertyCount() == 0 ? null : bodyIn.getProperty(0);
	}

	private static Object read(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), "anyType");
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				object.addProperty(n.getLocalName(), read((Element) n));
			}
		}
		String text = element.getTextContent();
		return object.getPropertyCount() == 0 && text.length() > 0 ? new SoapPrimitive(text) : object;
	}
}
