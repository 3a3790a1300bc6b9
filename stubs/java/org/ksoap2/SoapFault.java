// Stand-in for ksoap2 (org.ksoap2), which no registry here serves. Own code, written from its callers.
package org.ksoap2;

import java.io.IOException;

/** A SOAP Fault read from a reply; its message is the fault string. */
public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
