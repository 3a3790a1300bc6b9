/*
 * Kiosk data read by Gson. @Expose only matters if the Gson instance excludes fields that lack it.
 */
package co.evmetec.sdk.network.v1.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class Kiosk {
    @SerializedName("budget")
    @Expose
    private BigDecimal budget;

    @SerializedName("is_active")
    @Expose
    private String active;

    @SerializedName("pos_name")
    @Expose
    private String posName;

    public BigDecimal getBudget() {
        return budget;
    }

    public boolean isActive() {
        // True only for the exact string "t"; null, "T" or any other text gives false.
        return "t".equals(active);
    }

    public String getPosName() {
        return posName;
    }
}
