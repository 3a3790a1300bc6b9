/*
 * Mutable pair of an enabled flag and an integer level, defaulting to false and 0.
 */
package co.evmetec.sdk.repository;

public class OptionState {
    public boolean enabled;
    public int level;
}
