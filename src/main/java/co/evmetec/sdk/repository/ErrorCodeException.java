/*
 * Package-private checked exception carrying a numeric error code, which is 0 when none is given.
 */
package co.evmetec.sdk.repository;

class ErrorCodeException extends Exception {

    public int errorCode;

    public ErrorCodeException() {}

    public ErrorCodeException(int errorCode) {
        this.errorCode = errorCode;
    }
}
