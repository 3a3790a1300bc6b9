/*
 * Plain holder for one public key entry, set only through setters: hex strings for the RID,
 * modulus, exponent, expiration and checksum, plus a byte index. EMVConfigure creates four of
 * these with indices 1 to 4.
 */
package com.symevan.emv;

/**
 * EMV 支持应用公钥信息
 */
public class EMVCapk {
    private String rid;
    private byte index;
    private String modulus;
    private String exponent;
    private String expiration;
    private String checksum;
    
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
    
    public void setExponent(String exponent) {
        this.exponent = exponent;
    }
    
    public void setRid(String rid) {
        this.rid = rid;
    }
    
    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }
    
    public void setModulus(String modulus) {
        this.modulus = modulus;
    }
    
    public void setIndex(byte index) {
        this.index = index;
    }
}
