/*
 * Gson target for the JSON that CacheManager reads from preferences; holds one details string.
 */
package co.evmetec.sdk.environment;

public class PayBoxDetails {
    private String details;

    public String getDetails() {
        return details;
    }
}
