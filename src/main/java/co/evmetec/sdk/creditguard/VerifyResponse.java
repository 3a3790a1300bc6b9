/*
 * Result holder filled by parseResponse; resultCode -1 means no result was parsed.
 */
package co.evmetec.sdk.creditguard;

public class VerifyResponse {
    public  int resultCode = -1;
    public String cardId;
    public String cardMask;
    public String userMessage;
    public String cardBrand;
}
