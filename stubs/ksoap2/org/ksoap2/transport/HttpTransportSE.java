// Stands in for ksoap2's org.ksoap2.transport.HttpTransportSE (ksoap2 is not served by Maven
// Central): posts the envelope to the URL as SOAP 1.1 and parses the answer into it. A server that
// does not answer within 20 s gives java.net.SocketTimeoutException; an error status an IOException.
package org.ksoap2.transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	private static final int TIMEOUT = 20000;

	/** ksoap2 keeps dumps of the messages when set; nothing reads them here. */
	public boolean debug;
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Only a SoapSerializationEnvelope is accepted, whereas ksoap2's call takes any SoapEnvelope.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", soapAction);
		try (OutputStream out = connection.getOutputStream()) {
			envelope.write(out);
		}
		try (InputStream in = connection.getInputStream()) {
			envelope.parse(in);
		} finally {
			connection.disconnect();
		}
	}
}
