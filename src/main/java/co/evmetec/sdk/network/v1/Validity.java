/*
 * Validity period of an item: an active flag plus start and end dates, mapped from snake_case JSON
 * keys. The dates stay as unparsed strings. The class is both Serializable and Parcelable, and its
 * Parcel constructor and writeToParcel move the three fields in the same order.
 */
package co.evmetec.sdk.network.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Validity implements Serializable, Parcelable {
    @SerializedName("is_active")
    public boolean isActive;
    @SerializedName("validity_start_date")
    public String validityStartDate;
    @SerializedName("validity_end_date")
    public String validityEndDate;

    /**
     * Reads the flag byte and then the two strings, exactly as writeToParcel writes them; changing
     * the order on only one side shifts the fields.
     */
    protected Validity(Parcel in) {
        isActive = in.readByte() != 0;
        validityStartDate = in.readString();
        validityEndDate = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is written as one byte, 1 for true and 0 for false, and any non-zero byte
        // reads back as true.
        dest.writeByte((byte) (isActive ? 1 : 0));
        dest.writeString(validityStartDate);
        dest.writeString(validityEndDate);
    }

    public static final Creator<Validity> CREATOR = new Creator<Validity>() {
        @Override
        public Validity createFromParcel(Parcel in) {
            return new Validity(in);
        }

        @Override
        public Validity[] newArray(int size) {
            return new Validity[size];
        }
    };
}
