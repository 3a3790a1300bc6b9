/*
 * Request body describing a contract to cancel. Gson serializes it under the snake_case names, and
 * Android passes it between components as a Parcelable. The Parcel constructor and writeToParcel
 * move the same ten fields in the same order, and CREATOR is the factory Android uses to rebuild
 * instances. CancelContractBuilder fills the fields fluently, and build copies them into a new
 * object.
 */
package co.evmetec.sdk.network.v1.requests;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class CancelContractV1 implements Parcelable {

    /**
     * Dates travel as strings in whatever format the caller provides; nothing here parses or
     * checks them.
     */
    @SerializedName("contract_validity_start_date")
    public String contractValidityStartDate;
    @SerializedName("contract_sale_date")
    public String contractSaleDate;
    @SerializedName("contract_validity_end_date")
    public String contractValidityEndDate;
    @SerializedName("contract_provider")
    public int contractProvider;
    @SerializedName("contract_customer_profile")
    public int contractCustomerProfile;
    @SerializedName("predefined")
    public int predefined;
    @SerializedName("etta")
    public int etta;
    @SerializedName("ettb")
    public int ettb;
    @SerializedName("ravkav_number")
    public long ravkavNumber;
    @SerializedName("contract_index")
    public int contractIndex;

    /**
     * Lets Gson and build create an empty instance and set the fields afterwards.
     */
    public CancelContractV1() {
    }

    /**
     * Reads must match writeToParcel exactly in order and type. Adding a field means adding it at
     * the same position in both, or every later value is read from the wrong offset.
     */
    protected CancelContractV1(Parcel in) {
        contractValidityStartDate = in.readString();
        contractSaleDate = in.readString();
        contractValidityEndDate = in.readString();
        contractProvider = in.readInt();
        contractCustomerProfile = in.readInt();
        predefined = in.readInt();
        etta = in.readInt();
        ettb = in.readInt();
        ravkavNumber = in.readLong();
        contractIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Three strings go first, then five ints, the long and the last int; the Parcel
        // constructor reads them back in this order.
        dest.writeString(contractValidityStartDate);
        dest.writeString(contractSaleDate);
        dest.writeString(contractValidityEndDate);
        dest.writeInt(contractProvider);
        dest.writeInt(contractCustomerProfile);
        dest.writeInt(predefined);
        dest.writeInt(etta);
        dest.writeInt(ettb);
        dest.writeLong(ravkavNumber);
        dest.writeInt(contractIndex);
    }

    /**
     * Android looks up this static field by name to unparcel the class; newArray sizes arrays of
     * it.
     */
    public static final Creator<CancelContractV1> CREATOR = new Creator<CancelContractV1>() {
        @Override
        public CancelContractV1 createFromParcel(Parcel in) {
            return new CancelContractV1(in);
        }

        @Override
        public CancelContractV1[] newArray(int size) {
            return new CancelContractV1[size];
        }
    };

    /**
     * Holds values in its own fields, so nothing is created until build. Setters return the
     * builder for chaining, and an unset field stays null for strings and 0 for numbers.
     */
    public static class CancelContractBuilder {
        private String contractValidityStartDate;
        private String contractSaleDate;
        private String contractValidityEndDate;
        private int contractProvider;
        private int contractCustomerProfile;
        private int predefined;
        private int etta;
        private int ettb;
        private long ravkavNumber;
        private int contractIndex;

        public CancelContractBuilder setContractValidityStartDate(String contractValidityStartDate) {
            this.contractValidityStartDate = contractValidityStartDate;
            return this;
        }

        public CancelContractBuilder setContractSaleDate(String contractSaleDate) {
            this.contractSaleDate = contractSaleDate;
            return this;
        }

        public CancelContractBuilder setContractValidityEndDate(String contractValidityEndDate) {
            this.contractValidityEndDate = contractValidityEndDate;
            return this;
        }

        public CancelContractBuilder setContractProvider(int contractProvider) {
            this.contractProvider = contractProvider;
            return this;
        }

        public CancelContractBuilder setContractCustomerProfile(int contractCustomerProfile) {
            this.contractCustomerProfile = contractCustomerProfile;
            return this;
        }

        public CancelContractBuilder setPredefined(int predefined) {
            this.predefined = predefined;
            return this;
        }

        public CancelContractBuilder setEtta(int etta) {
            this.etta = etta;
            return this;
        }

        public CancelContractBuilder setEttb(int ettb) {
            this.ettb = ettb;
            return this;
        }

        public CancelContractBuilder setRavkavNumber(long ravkavNumber) {
            this.ravkavNumber = ravkavNumber;
            return this;
        }

        public CancelContractBuilder setContractIndex(int contractIndex) {
            this.contractIndex = contractIndex;
            return this;
        }

        public CancelContractV1 build() {
            // Each call builds a new object, so one builder can produce several separate
            // instances.
            CancelContractV1 result = new CancelContractV1();
            result.contractValidityStartDate = contractValidityStartDate;
            result.contractSaleDate = contractSaleDate;
            result.contractValidityEndDate = contractValidityEndDate;
            result.contractProvider = contractProvider;
            result.contractCustomerProfile = contractCustomerProfile;
            result.predefined = predefined;
            result.etta = etta;
            result.ettb = ettb;
            result.ravkavNumber = ravkavNumber;
            result.contractIndex = contractIndex;
            return result;
        }
    }
}
