// Stands in for ksoap2's org.ksoap2.serialization.KvmSerializable (ksoap2 is not served by Maven
// Central): an object that shows its fields to SOAP by index.
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {
	Object getProperty(int index);

	int getPropertyCount();

	void setProperty(int index, Object value);

	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
