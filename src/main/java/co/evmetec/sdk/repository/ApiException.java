/*
 * Package-private checked exception built from either a wrapped cause or a message.
 */
package co.evmetec.sdk.repository;

class ApiException extends Exception {

    public ApiException(Throwable cause) {
        super(cause);
    }

    public ApiException(String message) {
        super(message);
    }
}
