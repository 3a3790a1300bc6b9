/*
 * Gson model of a top-up charge: a token, a charge type and an exact BigDecimal amount, each null
 * when absent.
 */
package co.evmetec.sdk.network.v1.models;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class TopupCharge {

    @SerializedName("topupToken")
    public String topupToken;

    @SerializedName("chargeType")
    public String chargeType;

    @SerializedName("amount")
    public BigDecimal amount;
}
