/*
 * Response whose data object holds a "coupons" list. A missing key leaves the list null rather
 * than empty.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.models.Coupon;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CouponsResponse extends ApiResponse<CouponsResponse.CouponsData> {
    public static class CouponsData {
        @SerializedName("coupons")
        public ArrayList<Coupon> coupons;
    }
}
