/*
 * Gson model of money totals. The three amounts and their total are BigDecimal and stay null when
 * their keys are absent, while total_sum is an int that defaults to 0.
 */
package co.evmetec.sdk.network.v1.models;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class AmountSummary {
    @SerializedName("credit_amount")
    public BigDecimal creditAmount;

    @SerializedName("cash_amount")
    public BigDecimal cashAmount;

    @SerializedName("coupons_amount")
    public BigDecimal couponsAmount;

    @SerializedName("total_amount")
    public BigDecimal totalAmount;

    @SerializedName("total_sum")
    public int totalSum;
}
