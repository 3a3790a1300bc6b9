/*
 * Gson request body reporting the outcome of a top-up; the constructor sets each final field once.
 */
package co.evmetec.sdk.network.v1.requests;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ChargingStatusRequestBody {

    @SerializedName("topup_token")
    private final String token;

    @SerializedName("topup_status")
    private final int status;

    /**
     * Boxed so it can be null; Gson leaves null fields out by default, so the key is then missing
     * from the JSON.
     */
    @SerializedName("topup_result_code")
    private final Integer resultCode;

    @SerializedName("client_key")
    private final String clientKey;

    /**
     * Pass getCode() as the constructor's status. toString gives the label, so SUCCESS prints as
     * Success while 1 is what gets sent.
     */
    public enum ChargingStatus {
        SUCCESS("Success", 1),
        FAIL("Fail", 2),
        ABORTED_BY_USER("AbortedByUser", 3),
        CHARGING_NOT_ALLOWED("ChargingNotAllowed", 4);

        private int code;
        private String label;

        ChargingStatus(String label, int code) {
            this.label = label;
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public ChargingStatusRequestBody(String token, int status, Integer resultCode, String clientKey) {
        this.token = token;
        this.status = status;
        this.resultCode = resultCode;
        this.clientKey = clientKey;
    }
}
