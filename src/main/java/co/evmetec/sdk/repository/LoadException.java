/*
 * Checked exception created either with no details or with a message only.
 */
package co.evmetec.sdk.repository;

public class LoadException extends Exception {

    public LoadException() {}

    public LoadException(String message) {
        super(message);
    }
}
