/*
 * Reads only the status part of a reply; Gson skips the data payload.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;

import com.google.gson.annotations.SerializedName;

public class StatusEnvelope {
    @SerializedName("status")
    public ApiResponse.ResponseStatus status;
}
