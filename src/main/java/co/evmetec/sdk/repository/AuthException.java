/*
 * Checked exception created either with no details or with a message only.
 */
package co.evmetec.sdk.repository;

public class AuthException extends Exception {

    public AuthException() {}

    public AuthException(String message) {
        super(message);
    }
}
