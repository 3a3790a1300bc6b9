/*
 * Gson model of an error reply. Only status.errorCode is read, and it is 0 when absent.
 */
package co.evmetec.sdk.network.v1.models;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {

    @SerializedName("status")
    public ErrorStatus status;

    public static class ErrorStatus {
        @SerializedName("errorCode")
        public int errorCode;
    }
}
