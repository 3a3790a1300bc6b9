/*
 * Serializable Gson wrapper for a response whose "universities" key holds an array of University
 * records.
 */
package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UniversityList implements Serializable {
    @SerializedName("universities")
    public University[] universities;
}
