package co.evmetec.sdk.database.converters;

import org.threeten.bp.format.DateTimeFormatter;

/**
 * Holds no state; only the static initializer runs, once, when the class is first loaded.
 */
public class DateFormats {
    // Touches the ISO zoned formatter once when the class is loaded.
    static {
        DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
    }
}
