/*
 * Formats an amount as currency text using the default locale's layout and the given currency.
 */
package co.evmetec.sdk.ui.common;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Formatting Currency value
 */
public class CurrencyFormatter {

    /**
     * Currency.getInstance throws IllegalArgumentException when the ISO 4217 code is unknown.
     */
    public static String format(BigDecimal value, String currencyISO){
        Currency currency = Currency.getInstance(currencyISO);
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setCurrency(currency);

        return formatter.format(value);
    }
}
