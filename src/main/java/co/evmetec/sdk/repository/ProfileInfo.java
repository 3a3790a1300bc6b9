package co.evmetec.sdk.repository;

/**
 * Plain holder; index starts at 0 and label at null.
 */
public class ProfileInfo {
    public int index;
    public String label;
}
