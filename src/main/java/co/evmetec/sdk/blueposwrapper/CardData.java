package co.evmetec.sdk.blueposwrapper;

/**
 * A payment card read from the magnetic stripe: number, expiry year and month (two digits each),
 * and the holder name when track 1 holds one.
 */
public class CardData {
    public String pan;
    public String expiryYear;
    public String expiryMonth;
    public String cardHolder;

    public CardData(String pan, String expiryYear, String expiryMonth) {
        this.pan = pan;
        this.expiryYear = expiryYear;
        this.expiryMonth = expiryMonth;
    }
}
