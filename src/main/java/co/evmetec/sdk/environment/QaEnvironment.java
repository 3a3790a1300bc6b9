/*
 * QA settings: plain http to the QA API host with testMode false. Only the test terminal number
 * and relay URL are set, so merchantNumber and payerNumber stay null.
 */
package co.evmetec.sdk.environment;

class QaEnvironment extends Environment {
    public QaEnvironment() {

        super("http://", "apiqa.service.example", "/v0.15", "/1");
        testMode = false;
        this.merchantConfig = new MerchantConfig();
        merchantConfig.terminalNumber = "TEST_TERMINAL_NUMBER";
        merchantConfig.relayUrl = "https://cguat2.creditguard.co.il/xpo/services/Relay";
        hostOverride = "http://203.0.113.10";
    }
}
