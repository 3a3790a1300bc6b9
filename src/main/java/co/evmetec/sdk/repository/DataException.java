/*
 * Package-private checked exception, created either empty or wrapping a cause.
 */
package co.evmetec.sdk.repository;

class DataException extends Exception {

    public DataException() {}

    public DataException(Throwable cause) {
        super(cause);
    }
}
