package co.evmetec.sdk.environment;

public class Environment2 {
    public final String protocol;
    public final String host;
    public final String basePath;
    private final String apiVersion;
    public String path = "/isr";
    public String hostOverride;
    public boolean testMode;
    public MerchantConfig merchantConfig;

    public Environment2(String protocol, String host, String basePath, String apiVersion) {
        this.protocol = protocol;
        this.host = host;
        this.basePath = basePath;
        this.apiVersion = apiVersion;
    }

    public String getBaseUrl() {
        return protocol + host + basePath + apiVersion + path + "/";
    }
}
