/*
 * Production settings: https with the production API host, /v0.15 and /1, and testMode set true.
 * It uses the same merchant values, relay URL and host override as StagingEnvironment.
 */
package co.evmetec.sdk.environment;

class ProductionEnvironment extends Environment {
    public ProductionEnvironment() {
        super("https://", "api.service.example", "/v0.15", "/1");
        testMode = true;
        this.merchantConfig = new MerchantConfig();
        merchantConfig.terminalNumber = "TERMINAL_NUMBER";
        merchantConfig.merchantNumber = "MERCHANT_NUMBER";
        merchantConfig.payerNumber = "PAYER_NUMBER";
        merchantConfig.relayUrl = "https://cgpay4.creditguard.co.il/xpo/services/Relay";
        hostOverride = "https://symcors.com";
    }
}
