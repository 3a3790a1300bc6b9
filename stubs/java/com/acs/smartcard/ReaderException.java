// Stand-in for the ACS smart card reader library (a USB device SDK no registry serves).
package com.acs.smartcard;

public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
