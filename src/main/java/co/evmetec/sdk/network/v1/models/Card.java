package co.evmetec.sdk.network.v1.models;

import org.threeten.bp.LocalDate;

/**
 * A contract pre-ordered for a RavKav card, as listed by the pre-order endpoint. Dates arrive as
 * "yyyy-MM-dd"; paidDate is always present.
 */
public class Card {
    public String title;
    public String subtitle;
    public LocalDate validityDate;
    public LocalDate validUntil;
    public LocalDate paidDate;
    public String contentId;
    public String value;
    public String flags;
    public String extendedFlags;
    public String number;
    public String profileId;
    public String profileDescription;
    public String expirationDate;
}
