// Stands in for ksoap2's org.ksoap2.serialization.SoapPrimitive (ksoap2 is not served by Maven
// Central): the text of an answer's element that has text and no child elements.
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String value;

	/**
	 * Only the text is kept, whereas ksoap2's SoapPrimitive also takes the element's namespace and
	 * name.
	 */
	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
