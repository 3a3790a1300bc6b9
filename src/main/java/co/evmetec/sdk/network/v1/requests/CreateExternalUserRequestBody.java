/*
 * Gson request body with a user id and a client key, both marked non-null and fixed at
 * construction.
 */
package co.evmetec.sdk.network.v1.requests;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

@Keep
public class CreateExternalUserRequestBody {

    @SerializedName("user_id")
    private final String userId;

    @SerializedName("client_key")
    private final String clientKey;

    public CreateExternalUserRequestBody(@NonNull String userId, @NonNull String clientKey) {
        this.userId = userId;
        this.clientKey = clientKey;
    }

    @Override
    @NonNull
    public String toString() {
        // Prints both values, the client key included, e.g. userId 42 clientKey abc.
        return "userId " + userId + " clientKey " + clientKey;
    }
}
