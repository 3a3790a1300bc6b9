/*
 * Transit contract as returned by the server, mapped from snake_case JSON keys by Gson and also
 * passed between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * handle the fields in one shared order, and compareTo orders contracts by counter value or by
 * ettbId. clone gives a shallow copy.
 */
package co.evmetec.sdk.network.v1;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents a contract (a.k.a. a ticket or a fare)
 */

public class Contract implements Comparable<Contract>, Parcelable, Cloneable, Serializable {

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
	 * one method without the other shifts every later read.
	 */
	protected Contract(Parcel in) {
		barcode = in.readString();
		id = in.readInt();
		price = in.readInt();
		// The boolean travels as a byte, 1 for true and 0 for false, matching writeToParcel.
		isPermittedForAnonymous = in.readByte() != 0;
		ettaId = in.readInt();
		ettbId = in.readInt();
		ettb = in.readInt();
		counterValue = in.readInt();
		priority = in.readInt();
		// Nested Parcelables need their class loader to rebuild the object; a null written by
		// writeParcelable reads back as null.
		customerProfile = in.readParcelable(CustomerProfile.class.getClassLoader());
		operators = in.createStringArrayList();
		validityPeriod = in.readParcelable(Validity.class.getClassLoader());
		predefinedContract = in.readParcelable(PredefinedContract.class.getClassLoader());
		cheaperInProfiles = new ArrayList<>();
		in.readList(cheaperInProfiles, null);
		metropolin = (HashMap<String, String>) in.readSerializable();
	}

	public static final Creator<Contract> CREATOR = new Creator<Contract>() {
		@Override
		public Contract createFromParcel(Parcel in) {
			return new Contract(in);
		}

		@Override
		public Contract[] newArray(int size) {
			return new Contract[size];
		}
	};

	@SerializedName("barcode")
	public String barcode;
	@SerializedName("id")
	public int id;
	@SerializedName("price")
	public int price;
	@SerializedName("is_permitted_for_anonymous")
	public boolean isPermittedForAnonymous;
	@SerializedName("etta_id")
	public int ettaId;
	@SerializedName("ettb_id")
	public int ettbId;
	@SerializedName("ettb")
	public int ettb;
	@SerializedName("counter_value")
	public int counterValue;
	@SerializedName("priority")
	public int priority;
	@SerializedName("customer_profile")
	public CustomerProfile customerProfile;
	@SerializedName("operators")
	public ArrayList<String> operators;
	@SerializedName("validity_period")
	public Validity validityPeriod;
	@SerializedName("predefined_contract") @Nullable
	public PredefinedContract predefinedContract;
	@SerializedName("cheaper_in_profiles")
	public ArrayList<Integer> cheaperInProfiles;
	@SerializedName("metropolin")
	public HashMap<String, String> metropolin;


	/**
	 * Sorts by counter value when both contracts are counter-based (ETTA 6), otherwise by ETTB id.
	 * NOTE: This comparator is inconsistent with equals.
	 */
	@Override public int compareTo(@NonNull Contract o) {
		// if both contracts are of the same type and are counter-based
		boolean byCounter = this.ettaId == o.ettaId && this.ettaId == 6;
		// Example: two contracts with ettaId 6 and counter values 10 and 4 compare by counter,
		// giving 6, so the second sorts first; if either ettaId differs from 6, ettbId is used
		// instead.
		int compareBy = byCounter ? this.counterValue : this.ettbId;
		int otherCompareBy = byCounter ? o.counterValue : o.ettbId;
		return compareBy - otherCompareBy;
	}

	/**
	 * Object.clone copies field values, so lists, maps and nested objects stay shared with the
	 * original.
	 */
	@Override public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(barcode);
		dest.writeInt(id);
		dest.writeInt(price);
		dest.writeByte((byte) (isPermittedForAnonymous ? 1 : 0));
		dest.writeInt(ettaId);
		dest.writeInt(ettbId);
		dest.writeInt(ettb);
		dest.writeInt(counterValue);
		dest.writeInt(priority);
		dest.writeParcelable(customerProfile, flags);
		dest.writeStringList(operators);
		dest.writeParcelable(validityPeriod, flags);
		dest.writeParcelable(predefinedContract, flags);
		dest.writeList(cheaperInProfiles);
		dest.writeSerializable(metropolin);
	}
}
