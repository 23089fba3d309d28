// Stands in for ksoap2's org.ksoap2.SoapEnvelope (ksoap2 is not served by Maven Central): the
// SOAP version constant. Only SOAP 1.1 is spoken.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
}
