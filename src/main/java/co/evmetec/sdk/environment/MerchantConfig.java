/*
 * Plain holder of the merchant identifiers and relay URL that each Environment fills in.
 */
package co.evmetec.sdk.environment;

public class MerchantConfig {
    public String terminalNumber;
    public String merchantNumber;
    public String payerNumber;
    public String relayUrl;
}
