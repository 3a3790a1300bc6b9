/*
 * A station that can come from three sources: Gson filling it from JSON, StationBuilder, or the
 * Parcel constructor. It is read back through getters. The Parcel constructor and writeToParcel
 * must keep the same field order and use matching read and write calls for each field. The Boolean
 * and Double fields are boxed objects, so any of them may be null.
 */
package co.evmetec.sdk.network.v1.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import co.evmetec.sdk.R;

import com.google.gson.annotations.SerializedName;

public class Station implements Parcelable {
    /**
     * Fluent builder. Each setter stores its value and returns this, and any field never set stays
     * null in the built Station.
     */
    public static class StationBuilder{
        private String id;

        /**
         * Filled only by setStationTypeFromServer; no setter assigns it directly.
         */
        @Nullable
        private String stationType;
        private String stationName;
        private Double latitude;
        private Double longitude;
        private String address;
        private Boolean allowPreOrder;
        private Boolean acceptCash;
        private Boolean acceptCreditCard;
        private Boolean manned;
        private Boolean ravKavServices;
        private String city;

        public StationBuilder setAcceptCash(Boolean acceptCash) {
            this.acceptCash = acceptCash;
            return this;
        }

        public StationBuilder setLatitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public StationBuilder setAddress(String address) {
            this.address = address;
            return this;
        }

        /**
         * Copies every builder field into a fresh Station. Later setter calls do not change
         * stations already built, so one builder can make several stations.
         */
        public Station build() {
            Station station = new Station();
            station.id = id;
            station.stationType = stationType;
            station.stationName = stationName;
            station.latitude = latitude;
            station.longitude = longitude;
            station.address = address;
            station.allowPreOrder = allowPreOrder;
            station.acceptCash = acceptCash;
            station.acceptCreditCard = acceptCreditCard;
            station.manned = manned;
            station.ravKavServices = ravKavServices;
            station.city = city;
            return station;
        }

        public StationBuilder setAcceptCreditCard(Boolean acceptCreditCard) {
            this.acceptCreditCard = acceptCreditCard;
            return this;
        }

        public StationBuilder setLongitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public StationBuilder setCity(String city) {
            this.city = city;
            return this;
        }

        public StationBuilder setAllowPreOrder(Boolean allowPreOrder) {
            this.allowPreOrder = allowPreOrder;
            return this;
        }

        public StationBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public StationBuilder setManned(Boolean manned) {
            this.manned = manned;
            return this;
        }

        public StationBuilder setStationName(String stationName) {
            this.stationName = stationName;
            return this;
        }

        public StationBuilder setRavKavServices(Boolean ravKavServices) {
            this.ravKavServices = ravKavServices;
            return this;
        }

        /**
         * Compares the server value, ignoring case, with one string resource. On a match it stores
         * a second resource string; otherwise it stores null. Unknown types and a null input both
         * give null, because equalsIgnoreCase(null) returns false. A Context is needed for the
         * resource lookups.
         */
        public StationBuilder setStationTypeFromServer(Context context, String stationType){
            this.stationType = context.getString(R.string.tel_o_fun_from_server).equalsIgnoreCase(stationType)?context.getString(R.string.tel_o_fun) : null;
            return this;
        }
    }

    /**
     * These annotations give the JSON keys Gson uses. The builder and the Parcel constructor fill
     * the same fields.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("station_type")
    @Nullable
    private String stationType;

    @SerializedName("station_name")
    private String stationName;

    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("address")
    private String address;

    @SerializedName("allow_pre_order")
    private Boolean allowPreOrder;

    @SerializedName("accept_cash")
    private Boolean acceptCash;

    @SerializedName("accept_credit_card")
    private Boolean acceptCreditCard;

    @SerializedName("manned")
    private Boolean manned;

    @SerializedName("rav_kav_services")
    private Boolean ravKavServices;

    @SerializedName("city")
    private String city;

    public Station() {
    }

    /**
     * Order must match writeToParcel: id, type, name, latitude, longitude, address, then
     * allowPreOrder, acceptCash, acceptCreditCard, manned, ravKavServices, and city last.
     */
    protected Station(Parcel in) {
        // readString returns null for a string written as null, so nullable strings such as
        // stationType survive the round trip.
        id = in.readString();
        stationType = in.readString();
        stationName = in.readString();
        // After unparcelling, the Doubles and Booleans keep the null or value they were written with.
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        address = in.readString();
        allowPreOrder = (Boolean) in.readValue(Boolean.class.getClassLoader());
        acceptCash = (Boolean) in.readValue(Boolean.class.getClassLoader());
        acceptCreditCard = (Boolean) in.readValue(Boolean.class.getClassLoader());
        manned = (Boolean) in.readValue(Boolean.class.getClassLoader());
        ravKavServices = (Boolean) in.readValue(Boolean.class.getClassLoader());
        city = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name when it rebuilds Stations from a Parcel.
     */
    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    public Boolean getAcceptCash() {
        return acceptCash;
    }

    public Boolean getAcceptCreditCard() {
        return acceptCreditCard;
    }

    public String getAddress() {
        return address;
    }

    public Boolean getAllowPreOrder() {
        return allowPreOrder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCity() {
        return city;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Returns the boxed value, so it may be null, and unboxing it into a boolean would throw.
     */
    public Boolean isManned() {
        return manned;
    }

    public Boolean isRavKavServices() {
        return ravKavServices;
    }

    public String getId() {
        return id;
    }

    public String getStationName() {
        return stationName;
    }

    /**
     * Null when the JSON had no station_type, or when the builder got a type that did not match.
     */
    @Nullable
    public String getStationType() {
        return stationType;
    }

    /**
     * Any field may be null here; the Doubles and Booleans are written as values that keep null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order the Parcel constructor reads. A new field must be added at the
        // same position in both methods.
        dest.writeString(id);
        dest.writeString(stationType);
        dest.writeString(stationName);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeString(address);
        // Each Boolean is stored as a value, so null, true and false are all kept.
        dest.writeValue(allowPreOrder);
        dest.writeValue(acceptCash);
        dest.writeValue(acceptCreditCard);
        dest.writeValue(manned);
        dest.writeValue(ravKavServices);
        dest.writeString(city);
    }
}
