/*
 * University record read from JSON and ordered by name. compareTo compares names with
 * String.compareTo, which is case-sensitive and throws NullPointerException if either name is
 * null.
 */
package co.evmetec.sdk.network.v1;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class University implements Serializable, Comparable<University> {
    @SerializedName("universityId")
    public int universityId;
    @SerializedName("name")
    public String name;
    @SerializedName("address")
    public String address;

    @Override
    public int compareTo(@NonNull University university) {
        return this.name.compareTo(university.name);
    }
}
