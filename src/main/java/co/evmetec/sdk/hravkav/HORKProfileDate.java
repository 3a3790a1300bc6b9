/*
 * Pairs an integer id with a Date so the pair can be passed between Android components as a
 * Parcelable.
 */
package co.evmetec.sdk.hravkav;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import java.util.Date;

@Keep
public class HORKProfileDate implements Parcelable {
    public final int id;
    public final Date date;

    public HORKProfileDate(int id, Date date) {
        this.id = id;
        this.date = date;
    }

    protected HORKProfileDate(Parcel in) {
        // The fields are read in the same order writeToParcel writes them, id first and then date;
        // changing one order without the other breaks unparcelling.
        id = in.readInt();
        date = (Date) in.readSerializable();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeSerializable(date);
    }

    public static final Creator<HORKProfileDate> CREATOR = new Creator<HORKProfileDate>() {
        @Override
        public HORKProfileDate createFromParcel(Parcel in) {
            return new HORKProfileDate(in);
        }

        @Override
        public HORKProfileDate[] newArray(int size) {
            return new HORKProfileDate[size];
        }
    };
}
