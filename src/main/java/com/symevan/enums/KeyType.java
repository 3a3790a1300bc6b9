/*
 * Key types. toString yields the two-character code rather than the name, e.g. TMK gives "02",
 * while value numbers the constants from 1 to 6.
 */
package com.symevan.enums;

public enum KeyType
{
    TMK("02", 0x01), TWK("20", 0x02), DESKEY("21", 0x03), TDK("05", 0x04), TAK("04", 0x05), TPK("03", 0x06);
    private KeyType(String code, int value)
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
