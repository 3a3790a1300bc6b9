/*
 * One purchase record that Gson reads and the getters expose. Most fields are package-private,
 * while ettaId and ettbId are also public.
 */
package co.evmetec.sdk.network.v1.models;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

import org.threeten.bp.ZonedDateTime;

public class PurchaseHistory {
    @SerializedName("id")
    int id;

    @SerializedName("purchase_date")
    ZonedDateTime purchaseDate;

    /**
     * Held as a long, so numbers above the int range still parse; a missing key gives 0.
     */
    @SerializedName("ravkav_number")
    long ravkavNumber;

    @SerializedName("purchase_type")
    String purchaseType;

    /**
     * BigDecimal keeps the price exact. It is null when the key is absent, unlike the int and long
     * fields, which default to 0.
     */
    @SerializedName("total_price")
    BigDecimal totalPrice;

    @SerializedName("ettb_name")
    String ettbName;

    @SerializedName("product")
    String product;

    @SerializedName("etta_id")
    public int ettaId;

    @SerializedName("ettb_id")
    public int ettbId;

    @SerializedName("last_digits")
    String lastDigits;

    public int getEttaId() {
        return ettaId;
    }

    public int getEttbId() {
        return ettbId;
    }

    public String getEttbName() {
        return ettbName;
    }

    public int getId() {
        return id;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public String getProduct() {
        return product;
    }

    public ZonedDateTime getPurchaseDate() {
        return purchaseDate;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public long getRavkavNumber() {
        return ravkavNumber;
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }
}
