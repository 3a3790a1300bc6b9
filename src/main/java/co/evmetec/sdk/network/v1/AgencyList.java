/*
 * Gson wrapper for a response whose "agencies" key holds the list of Agency records.
 */
package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AgencyList {
    @SerializedName("agencies")
    public ArrayList<Agency> agencies;
}
