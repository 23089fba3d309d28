// Stands in for ksoap2's org.ksoap2.serialization.PropertyInfo (ksoap2 is not served by Maven
// Central): the name and type of one KvmSerializable field.
package org.ksoap2.serialization;

public class PropertyInfo {
	public static final Class INTEGER_CLASS = Integer.class;
	public static final Class STRING_CLASS = String.class;
	public static final Class LONG_CLASS = Long.class;

	public Object type;
	public String name;
}
