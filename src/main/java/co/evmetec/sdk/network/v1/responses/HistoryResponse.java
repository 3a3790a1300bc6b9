/*
 * Response whose data holds purchase records under "history". The list is null, not empty, when
 * that key is absent.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.models.PurchaseHistory;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HistoryResponse extends ApiResponse<HistoryResponse.HistoryData> {
    public static class HistoryData {
        @SerializedName("history")
        public ArrayList<PurchaseHistory> history;
    }
}
