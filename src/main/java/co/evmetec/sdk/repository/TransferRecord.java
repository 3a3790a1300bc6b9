/*
 * Parcelable record that lets Android pass a transfer's title, kind, category, time, flags and
 * note between components. Fields are written and read back in one fixed order.
 */
package co.evmetec.sdk.repository;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.sdk.hravkav.ContractInfo;

public class TransferRecord implements Parcelable {

    public String title;
    public int kind;
    public ContractInfo category;
    public long timestamp;
    public boolean paid;
    public boolean refunded;
    public String note;
    public boolean cancelled;

    public TransferRecord() {}

    /**
     * The read order must match writeToParcel field for field; reordering or adding a field on one
     * side only misaligns every later read.
     */
    protected TransferRecord(Parcel in) {
        title = in.readString();
        kind = in.readInt();
        // The category travels through Java serialization, so ContractInfo must be Serializable
        // for this cast to succeed.
        category = (ContractInfo) in.readSerializable();
        timestamp = in.readLong();
        // Each boolean is stored as a single byte, 1 for true; any non-zero byte reads back as
        // true.
        paid = in.readByte() != 0;
        refunded = in.readByte() != 0;
        note = in.readString();
        cancelled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(kind);
        dest.writeSerializable(category);
        dest.writeLong(timestamp);
        dest.writeByte((byte) (paid ? 1 : 0));
        dest.writeByte((byte) (refunded ? 1 : 0));
        dest.writeString(note);
        dest.writeByte((byte) (cancelled ? 1 : 0));
    }

    /**
     * The Parcelable contract requires this public static CREATOR field, which the framework finds
     * by name to rebuild instances and arrays.
     */
    public static final Creator<TransferRecord> CREATOR = new Creator<TransferRecord>() {
        @Override
        public TransferRecord createFromParcel(Parcel in) {
            return new TransferRecord(in);
        }

        @Override
        public TransferRecord[] newArray(int size) {
            return new TransferRecord[size];
        }
    };
}
