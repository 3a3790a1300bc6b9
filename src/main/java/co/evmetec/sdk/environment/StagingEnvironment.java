/*
 * Staging settings, identical to ProductionEnvironment, testMode true included, except for the
 * staging API host. Unlike the other environments, this class is public.
 */
package co.evmetec.sdk.environment;

public class StagingEnvironment extends Environment {
    public StagingEnvironment() {

        super("https://", "apistg.service.example", "/v0.15", "/1");
        testMode = true;
        this.merchantConfig = new MerchantConfig();
        merchantConfig.terminalNumber = "TERMINAL_NUMBER";
        merchantConfig.merchantNumber = "MERCHANT_NUMBER";
        merchantConfig.payerNumber = "PAYER_NUMBER";
        merchantConfig.relayUrl = "https://cgpay4.creditguard.co.il/xpo/services/Relay";
        hostOverride = "https://symcors.com";
    }
}
