/*
 * Gson model of an auth reply. It has a status holding an int error code, which is 0 when the key
 * is missing, and data holding a token and a user secret.
 */
package co.evmetec.sdk.network.v1.models;

import com.google.gson.annotations.SerializedName;

public class AuthPayload {
    @SerializedName("status")
    public StatusInfo status;

    @SerializedName("data")
    public AuthData data;

    public static class StatusInfo {
        @SerializedName("errorCode")
        public int errorCode;

    }

    public static class AuthData {
        @SerializedName("token")
        public String token;

        @SerializedName("userSecret")
        public String userSecret;
    }
}
