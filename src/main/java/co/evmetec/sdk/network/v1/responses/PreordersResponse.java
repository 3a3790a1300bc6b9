/*
 * Response whose data holds Card entries under "preorders". A missing key leaves the list null,
 * not empty.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.models.Card;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PreordersResponse extends ApiResponse<PreordersResponse.PreordersData> {
    public static class PreordersData {
        @SerializedName("preorders")
        public ArrayList<Card> preorders;
    }
}
