// Stand-in for ksoap2 (org.ksoap2), which no registry here serves. Own code, written from its callers.
package org.ksoap2.serialization;

import java.util.ArrayList;

/** An element with child elements: the request's operation, or a reply element. */
public class SoapObject implements KvmSerializable {
    private final String namespace;
    private final String name;
    private final ArrayList<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public void addProperty(PropertyInfo property) {
        properties.add(property);
    }

    /** The value of the first child of that name, or null when there is none. */
    public Object getProperty(String name) {
        for (PropertyInfo property : properties) {
            if (name.equals(property.name)) {
                return property.getValue();
            }
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        return properties.size();
    }

    @Override
    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }
}
