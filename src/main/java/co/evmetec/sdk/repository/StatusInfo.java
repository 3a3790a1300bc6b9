/*
 * Mutable status record with an int status, an optional message and an optional result code behind
 * accessors, plus a public ok flag that callers set directly.
 */
package co.evmetec.sdk.repository;

import android.support.annotation.Nullable;

public class StatusInfo {

    private int status;
    @Nullable
    private String message;
    @Nullable
    private Integer resultCode;

    /**
     * Public and separate from status; no code here keeps the two consistent.
     */
    public boolean ok;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(@Nullable String message) {
        this.message = message;
    }

    @Nullable
    public Integer getResultCode() {
        return resultCode;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
}
