/*
 * Development settings: https with the dev API host, /v0.15 and /1, so getBaseUrl ends in
 * /v0.15/1/isr/. It also sets test merchant values and an http host override, and testMode keeps
 * its default false.
 */
package co.evmetec.sdk.environment;

class DevEnvironment extends Environment {
    public DevEnvironment() {

        super("https://", "apidev.service.example", "/v0.15", "/1");
        this.merchantConfig = new MerchantConfig();
        this.merchantConfig.terminalNumber = "TEST_TERMINAL_NUMBER";
        merchantConfig.merchantNumber = "TEST_TERMINAL_NUMBER";
        merchantConfig.relayUrl = "https://cguat2.creditguard.co.il/xpo/services/Relay";
        hostOverride = "http://203.0.113.10";
    }
}
