/*
 * Checked exception built empty or around a cause; when built with a cause, its message becomes
 * the cause's toString().
 */
package co.evmetec.sdk.repository;

public class RequestException extends Exception {
    public RequestException() {
        super();
    }

    public RequestException(Throwable cause) {
        super(cause);
    }
}
