/*
 * Mutable holder for a card and the contract details it is used with. It exposes the card's last
 * four digits and its expiry in two forms. The expiry is kept as separate two-digit year and month
 * texts: getExpiryCode joins them as MMYY, while getExpiryDate expands them to the last calendar
 * day of that month as yyyy-MM-dd. The numeric card number is stored apart from the pan text.
 */
package co.evmetec.sdk.repository;

import co.evmetec.sdk.hravkav.ContractInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CardExpiry {

    public String pan;
    public boolean usesCoupon;
    public boolean monthlyFlexible;
    public ContractInfo contract;
    public int paymentCount;
    public String label;
    public long startTime;
    public int couponInstituteCode;
    public String cvv;
    private String yearText;
    private String monthText;
    private long cardNumber;

    /**
     * Returns null when pan is null or shorter than four characters; a pan of exactly four
     * characters is returned whole.
     */
    public String getLastFour() {
        if (pan != null && pan.length() >= 4) {
            return pan.substring(pan.length() - 4, pan.length());
        } else {
            return null;
        }
    }

    public void setCardNumber(long cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setExpiryParts(String yearText, String monthText) {
        this.yearText = yearText;
        this.monthText = monthText;
    }

    public String getExpiryCode() {
        // Month comes first, then year, so month 05 and year 31 give 0531; an unset part appears
        // as the text null.
        return String.format(Locale.ENGLISH, "%s%s", monthText, yearText);
    }

    public String getExpiryDate() {
        Calendar cal = Calendar.getInstance();
        // Integer.valueOf throws NumberFormatException if either text is null or not a number, so
        // setExpiryParts must first be called with numeric text.
        int year = 2000 + Integer.valueOf(yearText), month = Integer.valueOf(monthText);
        // Calendar months are zero-based, hence month - 1; setting day 1 keeps the date valid
        // before the month's length is asked for.
        cal.set(year, month - 1, 1);
        // getActualMaximum returns that month's length, so year 28 and month 02 yield 2028-02-29.
        int day = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DATE, day);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(cal.getTime());
    }

    public long getCardNumber() {
        return cardNumber;
    }

    public String getCardNumberText() {
        return String.valueOf(cardNumber);
    }
}
