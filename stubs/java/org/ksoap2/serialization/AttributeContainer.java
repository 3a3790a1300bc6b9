// Stand-in for ksoap2 (org.ksoap2), which no registry here serves. Own code, written from its callers.
package org.ksoap2.serialization;

/** An object that carries XML attributes besides its properties. */
public interface AttributeContainer {
    int getAttributeCount();

    void getAttributeInfo(int index, AttributeInfo info);
}
