// Stand-in for ksoap2 (org.ksoap2), which no registry here serves. Own code, written from its callers.
package org.ksoap2.transport;

import java.io.IOException;

/** The server answered with an HTTP status that carries no SOAP reply. */
public class HttpResponseException extends IOException {
    public HttpResponseException(String message) {
        super(message);
    }
}
