/*
 * Gson request body that adds a contract to a pre-order, with token, contract id, passenger card
 * id, personalization flag and start date.
 */
package co.evmetec.sdk.network.v1.requests;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;

@Keep
public class AddToPreOrderRequestBody {
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    @SerializedName("token")
    public String token;

    @SerializedName("contract_id")
    public int contractId;

    @SerializedName("passengers_ravkavs_id")
    public String ravkavId;

    @SerializedName("personalization")
    public boolean personalization;

    @SerializedName("contract_start_date")
    public LocalDate contractStartDate;

    /**
     * Converts epoch milliseconds to a date in the device's default zone, so the day depends on
     * the zone: 0 ms gives 1970-01-01 at UTC+2 but 1969-12-31 at UTC-5.
     */
    public void setStartDate(long date) {
        contractStartDate = Instant.ofEpochMilli(date).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
