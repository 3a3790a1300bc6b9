/*
 * Checked exception created either with no details or with a message only.
 */
package co.evmetec.sdk.repository;

public class ValidationException extends Exception {

    public ValidationException() {}

    public ValidationException(String message) {
        super(message);
    }
}
