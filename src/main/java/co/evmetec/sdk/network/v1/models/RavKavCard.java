/*
 * Card with an id and a serial, both kept by Gson as strings.
 */
package co.evmetec.sdk.network.v1.models;

import com.google.gson.annotations.SerializedName;

public class RavKavCard {
    @SerializedName("id")
    public String id;

    @SerializedName("serial")
    public String serial;
}
