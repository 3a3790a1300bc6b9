/*
 * Immutable body carrying a phone, a verification code, a client key and a country code for a
 * token request.
 */
package co.evmetec.sdk.network.v1.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class DashTokenParameters {
    @SerializedName("phone")
    public final String phone;
    @SerializedName("verificationCode")
    public final String verificationCode;
    @SerializedName("clientKey")
    public final String clientKey;
    @SerializedName("countryCode")
    public final String countryCode;

    /**
     * Arguments come in the order phone, countryCode, verificationCode, clientKey, which differs
     * from the field order, so swapping two of these strings still compiles.
     */
    public DashTokenParameters(String phone, String countryCode, String verificationCode, String clientKey) {
        this.phone = phone;
        this.verificationCode = verificationCode;
        this.clientKey = clientKey;
        this.countryCode = countryCode;
    }
}
