// Stand-in for ksoap2 (org.ksoap2), which no registry here serves. Own code, written from its callers.
package org.ksoap2.serialization;

/** One named child of a SoapObject: its element namespace and name, declared type and value. */
public class PropertyInfo {
    public static final Class STRING_CLASS = String.class;

    public String namespace;
    public String name;
    /** The declared class; the envelope compares it with the value's class. */
    public Object type;
    public boolean multiRef;
    private Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
