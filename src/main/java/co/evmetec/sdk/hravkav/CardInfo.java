/*
 * Holds the result of reading one card (number, holder name, reference, validity flag, expiry flag
 * and status code) so Android can pass it between components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the fields in the same order, and CREATOR sends each incoming
 * parcel to that constructor.
 */
package co.evmetec.sdk.hravkav;

import android.nfc.Tag;
import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class CardInfo implements Parcelable {

	private final String cardNumber, holderName, reference;
	private boolean valid;
	private final boolean expired;

	private Tag nfcTag;
	private int status;

	public boolean isExpired() {
		return expired;
	}

	public String getReference() {
		return reference;
	}

	public int getStatus() {
		return status;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * validContract is stored as valid and validCode as status. The NFC tag is left unset here and
	 * is filled only when rebuilding from a Parcel.
	 */
	public CardInfo(String cardNumber, String holderName, String reference,
			boolean validContract, int validCode, boolean expired) {
		this.cardNumber = cardNumber;
		this.holderName = holderName;
		this.reference = reference;
		this.valid = validContract;
		this.status = validCode;
		this.expired = expired;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The tag goes first, and the Parcel constructor reads it back first. Booleans are packed
		// as one byte each, 1 for true and 0 for false.
		dest.writeParcelable(nfcTag, 1);
		dest.writeString(cardNumber);
		dest.writeString(holderName);
		dest.writeString(reference);
		dest.writeByte((byte) (valid ? 1 : 0));
		dest.writeByte((byte) (expired ? 1 : 0));
		dest.writeInt(status);
	}

	public CardInfo(Parcel parcel) {
		// The reads mirror writeToParcel step for step; reordering either side would shift every
		// later field.
		nfcTag = parcel.readParcelable(Tag.class.getClassLoader());
		cardNumber = parcel.readString();
		holderName = parcel.readString();
		reference = parcel.readString();
		valid = parcel.readByte() != 0;
		expired = parcel.readByte() != 0;
		status = parcel.readInt();
	}

	public static final Parcelable.Creator<CardInfo> CREATOR = new Parcelable.Creator<CardInfo>() {
		@Override
		public CardInfo createFromParcel(Parcel source) {
			return new CardInfo(source);
		}

		@Override
		public CardInfo[] newArray(int size) {
			return new CardInfo[size];
		}
	};

}
