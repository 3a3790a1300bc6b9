/*
 * Holds public static String codes and int values shared across the package; Settings builds
 * commands by putting a code from here in front of hex arguments. The fields are not final, so an
 * assignment anywhere changes the value for every reader. Hex letters appear in both cases, and
 * String.equals and startsWith are case sensitive, so code0C02 and code0c02, or code0C21 and
 * code0c21, never match each other.
 */
package com.symevan;

public final class Constants {

    /**
     * readCodeByIndex sends this followed by one hex byte, so index 0 gives "010200"; sendCommand
     * pauses before it.
     */
    public static String code0102 = "0102";
    public static String code0104 = "0104";
    /**
     * queryLegacy sends this ahead of an index byte, two length bytes and the data, all built by
     * build_data_body.
     */
    public static String code0154 = "0154";
    public static String code0105 = "0105";
    /**
     * readWithPrefix puts this in front of its argument, and sendCommand skips its pause for any
     * command starting with it, so readPrefixed0A can run during card polling.
     */
    public static String code0D01 = "0D01";
    /**
     * Of the 0D codes only code0D01 starts with "0D01"; a command built from any of the others
     * would pause in sendCommand.
     */
    public static String code0D02 = "0D02";
    public static String code0D03 = "0D03";
    public static String code0D04 = "0D04";
    public static String code0D05 = "0D05";
    public static String code0D07 = "0D07";
    public static String code0D0E = "0D0E";
    public static String code0D0F = "0D0F";
    public static String code0D10 = "0D10";
    public static String code0D0601 = "0D0601";
    public static String code0D0602 = "0D0602";

    /**
     * Six hex digits, three bytes, where most codes in this class have four digits.
     */
    public static String code100101 = "100101";
    public static String code100201 = "100201";
    public static String code100301 = "100301";
    public static String code1000 = "1000";
    public static String code1001 = "1001";
    public static String code1002 = "1002";
    public static String code1003 = "1003";
    public static String code1004 = "1004";

    public static String code0401 = "0401";
    public static String code0402 = "0402";
    public static String code0403 = "0403";

    /**
     * 版本号
     */
    public static String firmwareVersion = "POS2.8.6.180504_R";

    public static String code052b = "052b";

    public static String code2001 = "2001";
    public static String code2002 = "2002";
    public static String code2003 = "2003";

    /**
     * Lower-case hex letters; any string compared with these must match that case.
     */
    public static String code0e01 = "0e01";
    public static String code0e07 = "0e07";
    public static String code0e03 = "0e03";
    public static String code0e05 = "0e05";
    public static String code0e08 = "0e08";
    public static String code0e09 = "0e09";
    public static String code0e0a = "0e0a";
    public static String code0e17 = "0e17";
    public static String code0e18 = "0e18";
    public static String code0e19 = "0e19";
    public static String code0e1a = "0e1a";
    public static String code0e0b = "0e0b";
    public static String code0e1c = "0e1c";
    public static String code0e1d = "0e1d";
    public static String code0e1b = "0e1b";
    public static String code0e0c = "0e0c";
    public static String code0e22 = "0e22";
    public static String code0e23 = "0e23";
    public static String code0e0e = "0e0e";
    public static String code0e15 = "0e15";
    public static String code0e16 = "0e16";
    public static String code0e10 = "0e10";

    public static String code0404 = "0404";
    public static String code0405 = "0405";
    public static String code0407 = "0407";
    public static String code0408 = "0408";
    public static String code0409 = "0409";

    public static String code0507 = "0507";
    public static String code0508 = "0508";
    public static String code0500 = "0500";
    public static String code0501 = "0501";
    public static String code0502 = "0502";
    public static String code050b = "050b";
    public static String code050c = "050c";
    public static String code0506 = "0506";
    public static String code0509 = "0509";
    public static String code0505 = "0505";
    public static String code0520 = "0520";
    public static String code0521 = "0521";

    public static String code0523 = "0523";
    public static String code0524 = "0524";
    public static String code0525 = "0525";
    public static String code0528 = "0528";
    public static String code0529 = "0529";
    public static String code0526 = "0526";
    public static String code0527 = "0527";
    public static String code052a = "052a";
    public static String code0522 = "0522";

    /**
     * Model names held as plain text.
     */
    public static String deviceModelZ70 = "Z70";
    public static String deviceModelZ90 = "Z90";
    public static String deviceModelZ91 = "Z91";

    /**
     * Eight hex byte pairs separated by spaces, unlike the unspaced codes elsewhere; the three
     * strings differ only in their first pair.
     */
    public static String bytesFF3F = "ff 3f 00 00 00 00 00 00";
    public static String bytes333F = "33 3f 00 00 00 00 00 00";
    public static String bytes323F = "32 3f 00 00 00 00 00 00";

    /**
     * Upper-case letters; code0c02 and code0c21 further down hold the same digits in lower case
     * and are different strings for equals.
     */
    public static String code0C20 = "0C20";
    public static String code0C21 = "0C21";
    public static String code0C02 = "0C02";
    public static String code1C2F = "1C2F";

    /**
     * One-byte codes of two hex digits each.
     */
    public static String code01 = "01";
    public static String code02 = "02";
    public static String code04 = "04";
    public static String code08 = "08";
    public static String code0F = "0F";

    /**
     * Each valueN equals N, written in hex from value5 on: value10 is 0x0A, that is 10, and
     * value52 is 0x34, that is 52.
     */
    public static int value0 = 0;
    public static int value1 = 1;
    public static int value2 = 2;
    public static int value3 = 3;
    public static int value4 = 4;
    public static int value5 = 0x05;
    public static int value6 = 0x06;
    public static int value7 = 0x07;
    public static int value8 = 0x08;
    public static int value9 = 0x09;
    public static int value10 = 0x0A;
    public static int value11 = 0x0B;
    public static int value12 = 0x0C;
    public static int value13 = 0x0D;
    public static int value14 = 0x0E;
    public static int value15 = 0x0F;
    public static int value16 = 0x10;
    public static int value17 = 0x11;
    public static int value18 = 0x12;
    public static int value19 = 0x13;
    public static int value20 = 0x14;
    public static int value21 = 0x15;
    public static int value22 = 0x16;
    public static int value23 = 0x17;
    public static int value24 = 0x18;
    public static int value25 = 0x19;
    public static int value26 = 0x1A;
    public static int value27 = 0x1B;
    public static int value28 = 0x1C;
    public static int value29 = 0x1D;
    public static int value30 = 0x1E;
    public static int value31 = 0x1F;
    public static int value32 = 0x20;
    public static int value33 = 0x21;
    public static int value34 = 0x22;
    public static int value35 = 0x23;
    public static int value36 = 0x24;
    public static int value37 = 0x25;
    public static int value38 = 0x26;
    public static int value39 = 0x27;
    public static int value40 = 0x28;
    public static int value41 = 0x29;
    public static int value42 = 0x2A;
    public static int value43 = 0x2B;
    public static int value44 = 0x2C;
    public static int value45 = 0x2D;
    public static int value46 = 0x2E;
    public static int value47 = 0x2F;
    public static int value48 = 0x30;
    public static int value49 = 0x31;
    public static int value50 = 0x32;
    public static int value51 = 0x33;
    public static int value52 = 0x34;

    /**
     * This set repeats the values 0 to 11, then adds value16b as 0x10, that is 16, and value32b as
     * 0x20, that is 32; value170 is written in decimal.
     */
    public static int value0b = 0x00;
    public static int value1b = 0x01;
    public static int value2b = 0x02;
    public static int value3b = 0x03;
    public static int value4b = 0x04;
    public static int value5b = 0x05;
    public static int value6b = 0x06;
    public static int value7b = 0x07;
    public static int value8b = 0x08;
    public static int value9b = 0x09;
    public static int value10b = 0x0A;
    public static int value11b = 0x0B;
    public static int value16b = 0x10;
    public static int value32b = 0x20;
    public static int value170 = 170;

    public static String code2301 = "2301";
    public static String code2302 = "2302";
    public static String code2303 = "2303";
    public static String code2304 = "2304";
    public static String code2305 = "2305";
    public static String code2306 = "2306";
    public static String code2307 = "2307";
    public static String code2308 = "2308";
    public static String code2309 = "2309";

    public static String code0601 = "0601";
    public static String code0602 = "0602";
    public static String code0603 = "0603";
    public static String code0604 = "0604";
    public static String code0605 = "0605";

    public static String code0e12 = "0e12";
    public static String code0e0f = "0e0f";
    public static String code0e11 = "0e11";
    public static String code0e13 = "0e13";
    public static String code0e14 = "0e14";

    public static String code0f01 = "0f01";
    public static String code0f02 = "0f02";
    /**
     * Settings.readData sends exactly this string, and sendCommand tests it with equals, so only
     * this exact command, not a longer one starting with it, skips the pause.
     */
    public static String code1101 = "1101";
    public static String code1102 = "1102";
    public static String code1105 = "1105";
    public static String code1103 = "1103";
    public static String code1104 = "1104";

    public static String code0c01 = "0c01";
    public static String code0c02 = "0c02";
    public static String code0c03 = "0c03";
    @Deprecated
    public static String code0c04 = "0c04";
    public static String code0c05 = "0c05";
    public static String code0c06 = "0c06";
    public static String code0c18 = "0c18";
    public static String code0c21 = "0c21";
    public static String code0c22 = "0c22";
    public static String code0c23 = "0c23";
    public static String code0c24 = "0c24";

    public static String code0c00 = "0c00";
    public static String code0901 = "0901";

    /**
     * None of these start with "0101", so sendCommand pauses before any command built from them.
     */
    public static String code0119 = "0119";
    public static String code0120 = "0120";
    public static String code0121 = "0121";
    public static String code0124 = "0124";
    public static String code0125 = "0125";
    public static String code0126 = "0126";
    public static String code0127 = "0127";
    public static String code0122 = "0122";
    public static String code0123 = "0123";
    public static String code0133 = "0133";
    public static String code012B = "012B";
    public static String code012A = "012A";
    public static String code012F = "012F";
    public static String code0131 = "0131";
    public static String code0130 = "0130";
    public static String code0132 = "0132";
    public static String code012E = "012E";
    public static String code012C = "012C";
    public static String code0152 = "0152";
    public static String code0151 = "0151";
    public static String code0150 = "0150";

    public static String code0201 = "0201";
    public static String code0202 = "0202";
    public static String code0203 = "0203";
    public static String code0204 = "0204";
    public static String code0205 = "0205";

    /**
     * readByIndex sends this plus one hex byte, for example "010105" for index five; sendCommand
     * skips its pause for every command starting with it.
     */
    public static String code0101 = "0101";

}
