/*
 * Gson request body holding only the top-up token, under the same topup_token key that
 * ChargingStatusRequestBody uses.
 */
package co.evmetec.sdk.network.v1.requests;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class TokenConfirmationRequestBody {

    @SerializedName("topup_token")
    private final String token;

    public TokenConfirmationRequestBody(String token) {
        this.token = token;
    }
}
