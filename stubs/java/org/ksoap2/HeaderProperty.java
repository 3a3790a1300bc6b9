// Stand-in for ksoap2 (org.ksoap2), which no registry here serves. Own code, written from its callers.
package org.ksoap2;

/**
 * An extra HTTP header for a call. The callers only pass a null list, so it holds nothing and
 * the transport sends none.
 */
public class HeaderProperty {
}
