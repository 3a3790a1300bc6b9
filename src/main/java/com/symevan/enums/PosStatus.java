/*
 * EMV states. toString returns the code, e.g. EMV_Y_CARD gives "C1", and value numbers them 1 to 4
 * in declaration order.
 */
package com.symevan.enums;

public enum PosStatus
{
    EMV_Y("00", 0x01),EMV_Y_CARD("C1", 0x02), EMV_N_CARD("C3", 0x03), EMV_N("C2", 0x04);
    private PosStatus(String code, int value)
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
