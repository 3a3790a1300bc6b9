/*
 * Mutable holder pairing a public boolean flag with a public int count.
 */
package co.evmetec.sdk.repository;

public class FlagAndCount {
    public boolean enabled;
    public int count;
}
