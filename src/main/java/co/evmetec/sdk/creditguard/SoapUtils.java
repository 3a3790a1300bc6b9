package co.evmetec.sdk.creditguard;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers of the envelope and the marshals: the key of a map value, and xsd dateTime text.
 */
class SoapUtils {

    /**
     * The first key mapped to value, or null when none is.
     */
    static <K, V> K findKey(Map<K, V> map, V value) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * xsd dateTime with milliseconds and zone offset, e.g. 2024-05-01T10:00:00.000+03:00.
     */
    static DateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
    }

    /**
     * Text that is not such a dateTime throws IllegalArgumentException.
     */
    static Date parseDate(String text) {
        try {
            return dateFormat().parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
