/*
 * Formats an amount as money in the given ISO currency code. The device's default locale decides
 * the symbol placement and separators.
 */
package co.evmetec.sdk;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

public class CurrencyFormatter {

    public static String formatCurrency(long sum, String currencyCode) {

        Currency currency = Currency.getInstance(currencyCode);
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);

        // sum is always read as hundredths, whatever the currency, so 1234 becomes 12.34.
        return format.format(BigDecimal.valueOf(sum, 2));
    }

    public static String formatCurrency(BigDecimal value, String currencyCode) {

        Currency currency = Currency.getInstance(currencyCode);
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);

        return format.format(value);
    }
}
