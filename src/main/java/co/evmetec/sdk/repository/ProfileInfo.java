package co.evmetec.sdk.repository;

/**
 * Plain holder; status starts at 0 and message at null.
 */
public class ProfileInfo {
    public int status;
    public String message;
}
