/*
 * Special contract type with id, name, comment, operator ids and reform area ids, mapped from JSON
 * by Gson and carried inside Contract when that is parcelled.
 */
package co.evmetec.sdk.network.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents a predefined contract - special contract types.
 **/

public class PredefinedContract implements Serializable, Parcelable {

	/**
	 * Reads in the same order writeToParcel writes: id, name, comment, then the two integer lists.
	 */
	protected PredefinedContract(Parcel in) {
		id = in.readInt();
		name = in.readString();
		comment = in.readString();
		operators = new ArrayList<>();
		// readList appends into the given list, which is why each is created just before; a null
		// list written by writeList reads back as empty here.
		in.readList(operators, null);
		reformAreas = new ArrayList<>();
		in.readList(reformAreas, null);
	}

	public static final Creator<PredefinedContract> CREATOR = new Creator<PredefinedContract>() {
		@Override
		public PredefinedContract createFromParcel(Parcel in) {
			return new PredefinedContract(in);
		}

		@Override
		public PredefinedContract[] newArray(int size) {
			return new PredefinedContract[size];
		}
	};


	@SerializedName("id")
	public int id;
	@SerializedName("name")
	public String name;
	@SerializedName("comment")
	public String comment;
	@SerializedName("operators")
	public ArrayList<Integer> operators;
	@SerializedName("reform_areas")
	public ArrayList<Integer> reformAreas;

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(comment);
		dest.writeList(operators);
		dest.writeList(reformAreas);
	}
}
