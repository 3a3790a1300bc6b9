/*
 * Single-method callback that hands one boolean result back to its caller.
 */
package co.evmetec.sdk.repository;

public interface BooleanCallback {

    void onResult(boolean accept);
}
