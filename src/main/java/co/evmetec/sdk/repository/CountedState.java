/*
 * Mutable pair of a count and an active flag, starting at 0 and false.
 */
package co.evmetec.sdk.repository;

public class CountedState {
    public int count;
    public boolean active;
}
