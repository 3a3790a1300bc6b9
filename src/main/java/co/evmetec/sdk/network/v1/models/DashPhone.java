/*
 * Immutable request body holding a phone, a client key and a country code, sent under the JSON
 * keys shown. @Keep stops shrinking from removing or renaming the class.
 */
package co.evmetec.sdk.network.v1.models;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

@Keep
public class DashPhone {
    @SerializedName("phone")
    public final String phone;
    @SerializedName("clientKey")
    public final String clientKey;
    @SerializedName("countryCode")
    public final String countryCode;

    public DashPhone(String phone, String clientKey, String countryCode) {
        this.phone = phone;
        this.clientKey = clientKey;
        this.countryCode = countryCode;
    }

    @Override
    @NonNull
    public String toString() {
        // Prints all three fields, the client key included, as label and value pairs in a fixed
        // order.
        return "phone " + this.phone + " countryCode " + this.countryCode + " clientKey " + this.clientKey;
    }
}
