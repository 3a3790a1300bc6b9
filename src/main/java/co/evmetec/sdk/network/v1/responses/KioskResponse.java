/*
 * Response whose data wraps a single Kiosk under the "kiosk" key; it is null when that key is
 * missing.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.models.Kiosk;

import com.google.gson.annotations.SerializedName;

public class KioskResponse extends ApiResponse<KioskResponse.KioskData> {
    public static class KioskData {
        @SerializedName("kiosk")
        public Kiosk kiosk;
    }
}
