/*
 * Checked exception carrying a message or a cause and, optionally, a numeric error code.
 */
package co.evmetec.sdk.repository;

import android.support.annotation.Nullable;

public class ResponseException extends Exception {

    /**
     * Stays null under every constructor except the message-and-code one, so null means no code
     * was supplied.
     */
    @Nullable
    public Integer errorCode;

    public ResponseException() {
        super();
    }

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ResponseException(Throwable cause) {
        super(cause);
    }
}
