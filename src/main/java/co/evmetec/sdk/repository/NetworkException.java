/*
 * Checked exception whose only constructor requires a message and sets no cause.
 */
package co.evmetec.sdk.repository;

public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }
}
