/*
 * Holds a country's name, number and code as immutable strings, and lets them travel through a
 * Parcel in a fixed field order.
 */
package co.evmetec.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class Country implements Parcelable {

    public Country(String name, String number, String code) {

        this.name = name;
        this.number = number;
        this.code =code;
    }

    static public String digitsOnly(final String s) {
        // Strips every non-digit, so "+972-3" becomes "9723". s must not be null.
        return s.replaceAll("[^0-9]", "");
    }

    public String getNumberDigits() {
        if (number == null)
            return "";
        else
            return digitsOnly(number);
    }


    public final String name;
    public final String number;
    public final String code;



    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Joins name and number with two spaces. The picker list both shows and searches this
        // text.
        return name + "  " + number;
    }

    protected Country(Parcel in) {
        name = in.readString();
        number = in.readString();
        code = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order in which the Parcel constructor reads the fields: name,
        // number, code.
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(code);
    }
}
