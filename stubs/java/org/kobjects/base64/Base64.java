// Stand-in for kobjects' Base64 (org.kobjects.base64), which no registry here serves. Own code,
// written from its caller (com.zenvovel.calypso.RavKavWriter), over the JDK's encoder.
package org.kobjects.base64;

public class Base64 {
    /** Standard Base64 with padding, on one line. */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
