/*
 * Extracts the card number and the expiry year and month from a magnetic stripe string. parse
 * first looks for an equals sign followed by 0, 4 or 7 and then eight digits. Without that mark
 * the data is read as standard Track 2; with it the data is read as a local card. Either path
 * throws CardParseException when its own pattern is absent. data must not be null.
 */
package co.evmetec.sdk;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MagneticCardParser {

    private String data;
    public MagneticCardParser(String magneticCardData) {
        data = magneticCardData;
    }

    private boolean isRegularCard() {
        Log.i("MagneticCardParser", "isRegularCard");
        Pattern localRegex = Pattern.compile("=[047](\\d{8})");
        return !localRegex.matcher(data).find();
    }

    public static class CardParseException extends Exception {}

    private TrackData2 parseLocalCard() throws CardParseException {

        Log.i("MagneticCardParser", "localCard");
        // need to parse card number in different way

        Pattern localRegex = Pattern.compile("=[047](\\d{8})");
        Matcher matcher = localRegex.matcher(data);
        if (matcher.find()) {

            // The card number is the last character of data followed by the eight digits. The
            // expiry is the four characters before that last character. For "=71111222233045", the
            // number is "511112222", the year "33" and the month "04".
            String localCardNumber = data.charAt(data.length() - 1) + matcher.group(1);

            String expiryValues = data.substring(data.length() - 5, data.length() - 1);

            String year = expiryValues.substring(0, 2);
            String month = expiryValues.substring(2, 4);

            return new TrackData2(localCardNumber, year, month);

        } else throw new CardParseException();

    }

    private TrackData2 parseTrack2() throws CardParseException {
        // Track2 looks like ;<PAN>=<YY><MM>...?
        // group(1) = PAN
        // group(2) = YY
        // group(3) = MM
        Pattern regex = Pattern.compile(";(\\d{8,19})=(\\d{2})(\\d{2}).*\\?");
        Matcher matcher = regex.matcher(data);
        // find searches anywhere in data, so text around the leading semicolon and the trailing
        // question mark is allowed. For ";12345678=2512...?" the PAN is "12345678", the year "25"
        // and the month "12".
        if (matcher.find()) {
            String pan = matcher.group(1);
            String year = matcher.group(2);
            String month = matcher.group(3);
            return new TrackData2(pan, year, month);
        } else throw new CardParseException();

    }


    public TrackData2 parse() throws CardParseException {

        // Local cards carry Track2 data in a different format
        if (this.isRegularCard()) {
            return this.parseTrack2();
        } else {
            return this.parseLocalCard();
        }
    }

    public class TrackData2 {

        public String pan;
        public String expiryYear;
        public String expiryMonth;
        /**
         * The constructor does not set raw, so it stays null unless it is assigned later.
         */
        public String raw;

        public TrackData2(String pan, String expiryYear, String expiryMonth) {
            this.pan = pan;
            this.expiryYear = expiryYear;
            this.expiryMonth = expiryMonth;
        }
    }
}
