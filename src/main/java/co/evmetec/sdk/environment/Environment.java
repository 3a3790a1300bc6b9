package co.evmetec.sdk.environment;

import java.net.URI;

public class Environment {
    public String protocol;
    public String host;
    public final String basePath;
    private final String apiVersion;
    public String path = "/isr";
    public String hostOverride;
    public boolean testMode;
    public MerchantConfig merchantConfig;

    public Environment(String protocol, String host, String basePath, String apiVersion) {
        this.protocol = protocol;
        this.host = host;
        this.basePath = basePath;
        this.apiVersion = apiVersion;
    }

    public String getBaseUrl() {
        return protocol + host + basePath + apiVersion + path + "/";
    }

    /**
     * Base URL of the login (Dash) service, the root of the environment's host.
     */
    public String getHostUrl() {
        return protocol + host + "/";
    }

    /**
     * Points the REST, login, CreditGuard relay and remote SAM hosts at one scheme://host[:port].
     * The remote SAM keeps its own port, so it gets the scheme and host only.
     */
    void useHost(String url) {
        URI uri = URI.create(url);
        protocol = uri.getScheme() + "://";
        host = uri.getRawAuthority();
        hostOverride = protocol + uri.getHost();
        merchantConfig.relayUrl = url + URI.create(merchantConfig.relayUrl).getRawPath();
    }
}
