/*
 * Gson model pairing a pre-order id with its status id, both kept as strings.
 */
package co.evmetec.sdk.network.v1.requests;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class PreOrderStatus {

    @SerializedName("pre_order_id")
    public String preOrderId;

    @SerializedName("status_id")
    public String preOrderStatusId;

}
