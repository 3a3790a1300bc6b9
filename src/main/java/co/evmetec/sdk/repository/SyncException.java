package co.evmetec.sdk.repository;

/**
 * Checked exception; the no-arg form has a null message.
 */
public class SyncException extends Exception {

    public SyncException() {}

    public SyncException(String message) {
        super(message);
    }
}
