/*
 * Carries one contract's fields (ett group and type, share code, provider, customer profile, raw
 * counter, sale and validity times), plus an optional ContractEvent. It passes them between
 * Android components as a Parcelable. Instances come either from TransferContractBuilder, whose
 * build() copies its fields and attaches an event only after an event setter was used, or from
 * CREATOR reading a Parcel. The Parcel constructor and writeToParcel must list the fields in the
 * same order, with ContractEvent nested in the stream through writeParcelable.
 */
package co.evmetec.sdk.hravkav;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import org.jetbrains.annotations.Nullable;

@Keep
public class TransferContract implements Parcelable {
    public int contractId;
    public long saleDate;
    public int ettA;
    public int ettB;
    public int shareCode;
    public int provider;
    public int customerProfile;
    public int rawCounter;
    public long startDate;
    public long endDate;
    public boolean eventValid;

    /**
     * Null when the builder saw no event setter; writeParcelable and readParcelable carry a null
     * through the Parcel.
     */
    @Nullable
    public ContractEvent event;

    /**
     * Private, so outside code gets instances only from the builder or from a Parcel.
     */
    private TransferContract() {

    }

    /**
     * The order is not the declaration order, because contractId comes after eventValid. Keep this
     * list aligned with writeToParcel rather than with the field list.
     */
    protected TransferContract(Parcel in) {
        saleDate = in.readLong();
        ettA = in.readInt();
        ettB = in.readInt();
        shareCode = in.readInt();
        provider = in.readInt();
        customerProfile = in.readInt();
        rawCounter = in.readInt();
        startDate = in.readLong();
        endDate = in.readLong();
        eventValid = in.readByte() != 0;
        contractId = in.readInt();
        // ContractEvent's class loader is used to instantiate the nested object.
        event = in.readParcelable(ContractEvent.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The name lookup needs a Context and is left to RavKavParser.getEttDescription with both ett
     * codes.
     */
    public String getContractName(Context context) {
        return RavKavParser.getEttDescription(context, ettA, ettB);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(saleDate);
        dest.writeInt(ettA);
        dest.writeInt(ettB);
        dest.writeInt(shareCode);
        dest.writeInt(provider);
        dest.writeInt(customerProfile);
        dest.writeInt(rawCounter);
        dest.writeLong(startDate);
        dest.writeLong(endDate);
        dest.writeByte((byte) (eventValid ? 1 : 0));
        dest.writeInt(contractId);
        dest.writeParcelable(event, flags);
    }

    public static final Creator<TransferContract> CREATOR = new Creator<TransferContract>() {
        @Override
        public TransferContract createFromParcel(Parcel in) {
            return new TransferContract(in);
        }

        @Override
        public TransferContract[] newArray(int size) {
            return new TransferContract[size];
        }
    };

    /**
     * Fields that are never set stay at Java defaults (0 or false) in the built contract. Each
     * setter returns the builder so calls can be chained.
     */
    public static class TransferContractBuilder {

        private int contractId;

        private long saleDate;
        private int ettA;
        private int ettB;
        private int shareCode;
        private int provider;
        private int customerProfile;
        private int rawCounter;
        private long startDate;
        private long endDate;
        private boolean eventValid;

        //event related
        private long eventTime;
        private int eventCode;
        private int eventContractPointer;
        private int eventDevice;
        private boolean hasEvent;

        public TransferContractBuilder setContractId(int contractId) {
            this.contractId = contractId;
            return this;
        }

        public TransferContractBuilder setEndDate(long endDate) {
            this.endDate = endDate;
            return this;
        }

        /**
         * The short is widened to the int field; setProvider does the same.
         */
        public TransferContractBuilder setCustomerProfile(short customerProfile) {
            this.customerProfile = customerProfile;
            return this;
        }

        public TransferContractBuilder setEventValid(boolean eventValid) {
            this.eventValid = eventValid;
            return this;
        }

        /**
         * Each call makes a new TransferContract, so one builder can produce several contracts
         * with identical values.
         */
        public TransferContract build() {
            TransferContract contract = new TransferContract();

            contract.saleDate = saleDate;
            contract.ettA = ettA;
            contract.ettB = ettB;
            contract.shareCode = shareCode;
            contract.provider = provider;
            contract.customerProfile = customerProfile;
            contract.rawCounter = rawCounter;
            contract.startDate = startDate;
            contract.endDate = endDate;
            contract.eventValid = eventValid;
            contract.contractId = contractId;

            if (!hasEvent)
                return contract;

            // Event fields without a setter call stay 0.
            ContractEvent event = new ContractEvent();
            event.eventTime = eventTime;
            event.eventCode = eventCode;
            event.eventContractPointer = eventContractPointer;
            event.eventDevice = eventDevice;

            contract.event = event;

            return contract;
        }

        /**
         * Rejects anything below 1, so 0 throws; setEttB below accepts 0 and rejects only negative
         * values.
         */
        public TransferContractBuilder setEttA(int ettA) {
            if (ettA < 1) {
                throw new IllegalArgumentException("invalid ettA code " + ettA);
            }
            this.ettA = ettA;
            return this;
        }

        /**
         * Each event setter sets hasEvent, and nothing clears it. A single event setter, even one
         * given 0, therefore makes build() attach an event.
         */
        public TransferContractBuilder setEventTime(long eventTime) {
            hasEvent = true;
            this.eventTime = eventTime;
            return this;
        }

        public TransferContractBuilder setProvider(short provider) {
            this.provider = provider;
            return this;
        }

        public TransferContractBuilder setEttB(int ettB) {
            if (ettB < 0) {
                throw new IllegalArgumentException("invalid ettB code " + ettB);
            }
            this.ettB = ettB;
            return this;
        }

        public TransferContractBuilder setSaleDate(long saleDate) {
            this.saleDate = saleDate;
            return this;
        }

        public TransferContractBuilder setEventContractPointer(int eventContractPointer) {
            hasEvent = true;
            this.eventContractPointer = eventContractPointer;
            return this;
        }

        public TransferContractBuilder setStartDate(long startDate) {
            this.startDate = startDate;
            return this;
        }

        public TransferContractBuilder setEventCode(int eventCode) {
            hasEvent = true;
            this.eventCode = eventCode;
            return this;
        }

        public TransferContractBuilder setEventDevice(int eventDevice) {
            hasEvent = true;
            this.eventDevice = eventDevice;
            return this;
        }

        public TransferContractBuilder setRawCounter(int rawCounter) {
            this.rawCounter = rawCounter;
            return this;
        }

        public TransferContractBuilder setShareCode(int shareCode) {
            this.shareCode = shareCode;
            return this;
        }
    }

    /**
     * Holds the four event values and parcels them in the order time, code, contract pointer,
     * device.
     */
    public static class ContractEvent implements Parcelable {
        public long eventTime;
        public int eventCode;
        public int eventContractPointer;
        public int eventDevice;

        protected ContractEvent(Parcel in) {
            eventTime = in.readLong();
            eventCode = in.readInt();
            eventContractPointer = in.readInt();
            eventDevice = in.readInt();
        }

        /**
         * Used by build() before it fills the event fields.
         */
        public ContractEvent() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(eventTime);
            dest.writeInt(eventCode);
            dest.writeInt(eventContractPointer);
            dest.writeInt(eventDevice);
        }

        public static final Creator<ContractEvent> CREATOR = new Creator<ContractEvent>() {
            @Override
            public ContractEvent createFromParcel(Parcel in) {
                return new ContractEvent(in);
            }

            @Override
            public ContractEvent[] newArray(int size) {
                return new ContractEvent[size];
            }
        };
    }
}
