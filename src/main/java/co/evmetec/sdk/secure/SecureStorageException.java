/*
 * Checked exception that SecureStorage throws for missing values, failed decryption or wrapped
 * crypto setup errors.
 */
package co.evmetec.sdk.secure;

public class SecureStorageException extends Exception {
    public SecureStorageException(String detailMessage) {
        super(detailMessage);
    }

    public SecureStorageException(Throwable throwable) {
        super(throwable);
    }
}
