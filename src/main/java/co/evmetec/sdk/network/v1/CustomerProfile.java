/*
 * Customer profile id and name, filled from JSON by Gson and sent between components as a
 * Parcelable; toString yields just the name for display.
 */
package co.evmetec.sdk.network.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents a specific customer profile (by name and ID)
 */

public class CustomerProfile implements Serializable, Parcelable {

	/**
	 * Must read id then name, the same order writeToParcel writes them.
	 */
	protected CustomerProfile(Parcel in) {
		id = in.readInt();
		name = in.readString();
	}

	public static final Creator<CustomerProfile> CREATOR = new Creator<CustomerProfile>() {
		@Override
		public CustomerProfile createFromParcel(Parcel in) {
			return new CustomerProfile(in);
		}

		@Override
		public CustomerProfile[] newArray(int size) {
			return new CustomerProfile[size];
		}
	};

	@SerializedName("id")
	public int id;
	@SerializedName("name")
	public String name;

	/**
	 * Returns the name alone, so string conversion of the object shows only the name.
	 */
	@Override public String toString() {
		return name;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
	}
}
