/*
 * Mutable pair of a count and a pending flag, starting at 0 and false.
 */
package co.evmetec.sdk.repository;

public class RouteState {
    
    public int count;
    public boolean pending;
}
