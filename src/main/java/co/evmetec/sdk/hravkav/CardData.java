/*
 * Holds the outcome of one card read: card number, validity flag, read date, two lists of profile
 * dates and the transfer contracts. It carries that outcome between Android components as a
 * Parcelable. CREATOR rebuilds an instance through the protected Parcel constructor, which must
 * read in exactly the order writeToParcel writes. countValidContracts leaves the per-contract test
 * to RavKavParser.isCountable.
 */
package co.evmetec.sdk.hravkav;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * Snapshot of one card read. Parcel order is cardNumber, valid, date, profileDates, profileHistory,
 * contracts, on both read and write.
 */
public class CardData implements Parcelable {
    public Date date;

    public ArrayList<HORKProfileDate> profileDates;
    public ArrayList<HORKProfileDate> profileHistory;

    public ArrayList<TransferContract> contracts;

    public boolean valid;
    public long cardNumber;

    /**
     * Each typed list is rebuilt with its own element type's CREATOR, so the element classes must
     * stay Parcelable.
     */
    protected CardData(Parcel in) {
        cardNumber = in.readLong();
        valid = in.readByte() != 0;
        date = (Date) in.readSerializable();
        profileDates = in.createTypedArrayList(HORKProfileDate.CREATOR);
        profileHistory = in.createTypedArrayList(HORKProfileDate.CREATOR);
        contracts = in.createTypedArrayList(TransferContract.CREATOR);
    }

    public CardData() {

    }

    /**
     * Requires contracts to be non-null, and the no-argument constructor does not set it. For
     * example, three contracts of which two pass isCountable give 2.
     */
    public int countValidContracts() {
        int count = 0;
        for (TransferContract contract: contracts) {
            if (RavKavParser.isCountable(contract))
                count++;
        }
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(cardNumber);
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeSerializable(date);
        dest.writeTypedList(profileDates);
        dest.writeTypedList(profileHistory);
        dest.writeTypedList(contracts);
    }

    public static final Creator<CardData> CREATOR = new Creator<CardData>() {
        @Override
        public CardData createFromParcel(Parcel in) {
            return new CardData(in);
        }

        @Override
        public CardData[] newArray(int size) {
            return new CardData[size];
        }
    };
}
