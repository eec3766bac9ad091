/* Stand-in for ksoap2's PropertyInfo (ksoap2 is not served by the registries). */
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;

    public String name;
    public Object type;
    public Object value;
}
