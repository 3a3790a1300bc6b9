// Stand-in for ksoap2 (org.ksoap2), which no registry here serves. Own code, written from its callers.
package org.ksoap2.serialization;

/** An object the envelope writes as child elements, one per property. */
public interface KvmSerializable {
    int getPropertyCount();

    PropertyInfo getPropertyInfo(int index);
}
