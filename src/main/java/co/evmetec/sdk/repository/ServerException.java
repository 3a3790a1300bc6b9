/*
 * Checked exception with a message and an optional error code; errorCode stays null unless the
 * two-argument constructor autoboxes the int into it.
 */
package co.evmetec.sdk.repository;

import android.support.annotation.Nullable;

public class ServerException extends Exception {

    @Nullable
    public Integer errorCode;

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
