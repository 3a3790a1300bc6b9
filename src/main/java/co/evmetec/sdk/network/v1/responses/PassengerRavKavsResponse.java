/*
 * Response whose data lists RavKavCard entries under "passengers_ravkavs". Gson leaves the list
 * null if the key is absent.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.models.RavKavCard;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PassengerRavKavsResponse extends ApiResponse<PassengerRavKavsResponse.PassengerRavKavsData> {
    public static class PassengerRavKavsData {
        @SerializedName("passengers_ravkavs")
        public ArrayList<RavKavCard> passengersRavkavs;
    }
}
