/*
 * Holds one transit agency record, filled by Gson from the JSON keys named in the annotations, and
 * lets Android pass it between components as a Parcelable. The Parcel constructor and
 * writeToParcel move the same six fields in the same order, and CREATOR calls that constructor to
 * rebuild instances. findById does a linear search over a list of agencies. getColor turns the
 * stored 64-bit color into an Android color int with a fully opaque alpha.
 */
package co.evmetec.sdk.network.v1;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Agency implements Parcelable {
    @SerializedName("agencyId")
    public int agencyId;
    @SerializedName("agencyName")
    public String agencyName;
    @SerializedName("agencyLogo")
    @Nullable
    public String agencyLogo;
    @SerializedName("agencySmallLogo")
    @Nullable
    public String agencySmallLogo;
    @SerializedName("isSupported")
    public boolean isSupported = false;
    /**
     * Stored as received and private, so callers read it only through getColor.
     */
    @SerializedName("color")
    private long color;

    /**
     * Fields must be read in exactly the order writeToParcel writes them; if one side changes and
     * the other does not, every later field is read from the wrong bytes.
     */
    protected Agency(Parcel in) {
        agencyId = in.readInt();
        agencyName = in.readString();
        agencyLogo = in.readString();
        agencySmallLogo = in.readString();
        // The boolean travels as a single byte, and any non-zero byte reads back as true.
        isSupported = in.readByte() != 0;
        color = in.readLong();
    }

    @Nullable
    public static Agency findById(@Nullable ArrayList<Agency> agencies, int agencyId) {
        if (agencies == null) {
            return null;
        }
        for (Agency agency : agencies) {
            if (agency.agencyId == agencyId) {
                return agency;
            }
        }
        return null;
    }

    @ColorInt
    public int getColor() {
        // force a fully opaque alpha channel
        return (int) (color | 0xffffffffff000000L);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(agencyId);
        dest.writeString(agencyName);
        dest.writeString(agencyLogo);
        dest.writeString(agencySmallLogo);
        dest.writeByte((byte) (isSupported ? 1 : 0));
        dest.writeLong(color);
    }

    public static final Creator<Agency> CREATOR = new Creator<Agency>() {
        @Override
        public Agency createFromParcel(Parcel in) {
            return new Agency(in);
        }

        @Override
        public Agency[] newArray(int size) {
            return new Agency[size];
        }
    };
}
