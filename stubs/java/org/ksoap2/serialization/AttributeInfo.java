// Stand-in for ksoap2 (org.ksoap2), which no registry here serves. Own code, written from its callers.
package org.ksoap2.serialization;

/** One attribute, filled in by AttributeContainer.getAttributeInfo. */
public class AttributeInfo {
    public String namespace;
    public String name;
    public Object value;

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
