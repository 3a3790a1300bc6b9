/*
 * Immutable body pairing a user id with a client key, which Gson writes under the snake_case keys
 * user_id and client_key.
 */
package co.evmetec.sdk.network.v1.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class DashPhonePayBoxUser {
    @SerializedName("user_id")
    public final String userId;
    @SerializedName("client_key")
    public final String clientKey;

    public DashPhonePayBoxUser(String userId, String clientKey) {
        this.userId = userId;
        this.clientKey = clientKey;
    }
}
