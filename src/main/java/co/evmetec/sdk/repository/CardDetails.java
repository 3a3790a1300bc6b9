/*
 * Mutable holder for payment card fields, with the expiry kept as compact MMYY text built from a
 * numeric month and year. Every field starts null, and isComplete reports whether all of them have
 * been set.
 */
package co.evmetec.sdk.repository;

import java.util.Locale;

public class CardDetails {
    private String number;
    private String holder;
    private String expiry;
    private String code;
    private String type;
    private String token;

    public String getCode() {
        return code;
    }

    public void setExpiry(int month, int year) {
        // The month is zero-based, as in Calendar, and the year has four digits, so month 4 and
        // year 2031 give 0531. Years outside 2000 to 2099 do not fit two digits: 2100 gives 100.
        expiry = String.format(Locale.ENGLISH, "%02d%02d", month + 1, year - 2000);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public String getHolder() {
        return holder;
    }

    /**
     * Empty strings count as set; only null fields make this false.
     */
    public boolean isComplete() {
        return number != null && holder != null && expiry != null && code != null && type != null && token != null;
    }
}
