/*
 * Holds a status and an optional result code and renders them as text for messages or logs.
 */
package co.evmetec.sdk.repository;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class StatusResult {

    private int status;
    @Nullable
    private Integer resultCode;

    public StatusResult(String error, int status, @Nullable Integer resultCode) {
        this.status = status;
        this.resultCode = resultCode;
    }

    @NonNull
    @Override
    public String toString() {
        // Always writes status and its number, then appends resultCode and its number only when
        // that code is non-null; status 3 with code 7 gives "status 3resultCode 7".
        StringBuilder text = new StringBuilder();
        text.append("status ");
        text.append(status);
        if (resultCode != null) {
            text.append("resultCode ");
            text.append(resultCode);
        }
        return text.toString();
    }
}
