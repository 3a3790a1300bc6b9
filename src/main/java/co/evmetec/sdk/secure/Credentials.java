package co.evmetec.sdk.secure;

/**
 * Decrypted token and user secret read from the secure storage
 */

public class Credentials{
    public String userSecret;
    public String token;

    public Credentials(String token, String secret, String uni) {
        this.token = token;
        this.userSecret = secret;
    }
}
