package co.evmetec.sdk.network.v1.models;

import com.google.gson.annotations.SerializedName;

import org.threeten.bp.LocalDate;

/**
 * A contract pre-ordered for a RavKav card, as listed by the pre-order endpoint. Dates arrive as
 * "yyyy-MM-dd"; paidDate is always present.
 */
public class Card {
    @SerializedName("title")
    public String title;

    @SerializedName("subtitle")
    public String subtitle;

    @SerializedName("validity_date")
    public LocalDate validityDate;

    @SerializedName("valid_until")
    public LocalDate validUntil;

    @SerializedName("paid_date")
    public LocalDate paidDate;

    @SerializedName("content_id")
    public String contentId;

    @SerializedName("value")
    public String value;

    @SerializedName("flags")
    public String flags;

    @SerializedName("extended_flags")
    public String extendedFlags;

    @SerializedName("number")
    public String number;

    @SerializedName("profile_id")
    public String profileId;

    @SerializedName("profile_description")
    public String profileDescription;

    @SerializedName("expiration_date")
    public String expirationDate;
}
