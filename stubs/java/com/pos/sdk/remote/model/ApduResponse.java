// Stand-in for the POS SDK's APDU reply type, which no registry here serves. The app imported it
// under three package names; all three callers now use this one.
package com.pos.sdk.remote.model;

public class ApduResponse {
    private final byte[] data;
    private final byte sw1;
    private final byte sw2;

    public ApduResponse(byte[] data, byte sw1, byte sw2) {
        this.data = data;
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public byte[] getData() {
        return data;
    }

    public byte getSw1() {
        return sw1;
    }

    public byte getSw2() {
        return sw2;
    }
}
