/*
 * A coupon that Gson reads from JSON and that can be passed between Android components as a
 * Parcelable.
 */
package co.evmetec.sdk.network.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Coupon implements Parcelable {

    @SerializedName("couponInstituteCode")
    public int instituteCode;

    @SerializedName("couponValue")
    public long value;

    @SerializedName("couponInstituteName")
    public String instituteName;

    @SerializedName("operatorId")
    public String operatorId;

    public Coupon() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them: an int, a long, then two
     * strings. Changing one order without the other shifts every later field.
     */
    protected Coupon(Parcel in) {
        instituteCode = in.readInt();
        value = in.readLong();
        instituteName = in.readString();
        operatorId = in.readString();
    }

    /**
     * Android finds this field by the name CREATOR when it rebuilds coupons from a Parcel.
     */
    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(instituteCode);
        dest.writeLong(value);
        dest.writeString(instituteName);
        dest.writeString(operatorId);
    }
}
