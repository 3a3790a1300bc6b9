/*
 * Encryption modes. toString returns the two-digit code rather than the constant name, so string
 * concatenation yields "00" to "05". value numbers the modes from 1 in declaration order.
 */
package com.symevan.enums;

public enum EncryptMode
{
    TDES_ECB("00", 0x01), TDES_CBC("01", 0x02), ZCPOS("02", 0x03), ZCPOS_PAN("03", 0x04), DUKPT_ECB("04",
            0x05), DUKPT_CBC("05", 0x06);
    private EncryptMode(String code, int value)
    {
        this.code = code;
        this.value = value;
    }

    @Override
    public String toString()
    {
        return this.code;
    }

    private String code;
    private int value;
}
