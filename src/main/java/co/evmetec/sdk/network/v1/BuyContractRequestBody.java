/*
 * Request body for buying a contract for a card, serialized by Gson under the annotated key names.
 * The constructor is private, so instances come only from the nested Builder; the constructor
 * records the device manufacturer, device code and model from Build. build copies the builder's
 * values, formats a positive start time as a yyyy-MM-dd string, and, when an AcademicProfile is
 * given, fills the holder, identity and document fields and sets writeContractAndProfile.
 */
package co.evmetec.sdk.network.v1;

import android.os.Build;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * model-data object
 */
@Keep
public class BuyContractRequestBody {
    /**
     * These strings match the serialized names of the three device fields below.
     */
    public static final String DEVICE_MANUFACTURER_QUERY_PARAM = "device_manufacturer";
    public static final String DEVICE_MODEL_CODE_QUERY_PARAM = "device_model_code";
    public static final String DEVICE_MODEL_NAME_QUERY_PARAM = "device_model_name";

    @SerializedName("contract_id") public int contract_id;
    @SerializedName("card_serial") public long card_serial;

    @SerializedName("numberOfPayments") public int numberOfPayments;
    @SerializedName("couponInstituteCode") public Integer couponInstituteCode;
    @SerializedName("couponToken") public String couponToken;
    /**
     * Remains null unless the builder received a positive start time.
     */
    @SerializedName("startDate") public String startDate;

    @SerializedName("academicSchoolYear") public String academicSchoolYear;
    @SerializedName("holderProfDate") public String holderProfDate;
    @SerializedName("holderNumber") public int holderNumber;
    @SerializedName("holderProfCode") public int holderProfCode;
    @SerializedName("universityId") public int universityId;

    @SerializedName("firstName") public String firstName;
    @SerializedName("lastName") public String lastName;
    @SerializedName("personalId") public String personalId;
    @SerializedName("birthDate") public String birthDate;
    @SerializedName("writeContractAndProfile") public boolean writeContractAndProfile;

    @SerializedName("idDocName") public String idDocName;
    @SerializedName("academicDocName") public String academicDocName;
    @SerializedName("studentDocName") public String studentDocName;

    @SerializedName("payboxTransaction") public boolean payboxTransaction;

    @SerializedName("ravKavDocName") public String ravkavDocName;

    /**
     * Final fields, set once in the constructor from the running device's Build values.
     */
    @SerializedName("device_manufacturer") public final String device_manufacturer;
    @SerializedName("device_model_code") public final String device_model_code;
    @SerializedName("device_model_name") public final String device_model_name;

    private static final String DATE_PATTERN = "yyyy-MM-dd";


    private BuyContractRequestBody() {
        device_manufacturer = Build.MANUFACTURER;
        device_model_code = Build.DEVICE;
        device_model_name = Build.MODEL;
    }

    /**
     * Formats epoch milliseconds in the device's default time zone, using an English locale so the
     * digits are ASCII. For example, 86400000 gives "1970-01-02" when the zone is UTC.
     */
    private void setStartDate(long start) {
        Date startDate = new Date(start);
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
        this.startDate = formatter.format(startDate);
    }


    /**
     * Fields default to 0, false or null until a setter is called, and each setter returns this so
     * calls can be chained. build can be called more than once, and each call returns a new body.
     */
    public static class Builder {
        private int contractId;
        private long cardSerial;

        private int numberOfPayments;
        private int couponInstituteCode;
        private String couponToken;
        private long startDate;

        private AcademicProfile profile;
        private boolean payboxTransaction;

        public Builder setContractId(int contractId){
            this.contractId = contractId;
            return this;
        }

        public Builder setCardSerial(long cardSerial){
            this.cardSerial = cardSerial;
            return this;
        }

        public Builder setProfile(AcademicProfile profile){
            this.profile = profile;
            return this;
        }

        public Builder setPayboxTransaction(boolean payboxTransaction) {
            this.payboxTransaction = payboxTransaction;
            return this;
        }

        public BuyContractRequestBody build() {
            BuyContractRequestBody body = new BuyContractRequestBody();
            body.contract_id = this.contractId;
            body.card_serial = this.cardSerial;

            body.numberOfPayments = this.numberOfPayments;
            // Assigned without any check, so an unset code is sent as 0 instead of being left
            // null.
            body.couponInstituteCode = this.couponInstituteCode;
            // Zero or a negative value means no start date: the string stays null, and Gson drops
            // null fields by default.
            if (this.startDate > 0){
                body.setStartDate(this.startDate);
            }

            // Once a profile is set, its academy must not be null, or reading universityId below
            // throws NullPointerException.
            if (this.profile != null){
                body.writeContractAndProfile = true;
                body.academicSchoolYear = this.profile.academicSchoolYear;
                body.holderProfDate = this.profile.profileIdToExtendDate;
                body.holderProfCode = this.profile.profileIdToExtendId;
                // Whenever a profile is present, holderNumber is always this fixed value; without
                // a profile it stays 0.
                body.holderNumber = 99999999;
                body.firstName = this.profile.firstName;
                body.lastName = this.profile.lastName;
                body.birthDate = this.profile.birthDate;
                body.personalId = this.profile.idNumber;
                body.idDocName = this.profile.idDocName;
                body.academicDocName = this.profile.academicDocName;
                body.studentDocName = this.profile.studentDocName;
                body.universityId = this.profile.academy.universityId;
                body.ravkavDocName = this.profile.ravKavDocName;
            }
            body.couponToken = this.couponToken;
            // Defaults to false unless setPayboxTransaction was called.
            body.payboxTransaction = this.payboxTransaction;
            return body;
        }

        public Builder setCouponInstituteCode(int couponInstituteCode) {
            this.couponInstituteCode = couponInstituteCode;
            return this;
        }

        public Builder setStartDate(long startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder setNumberOfPayments(int numberOfPayments) {
            this.numberOfPayments = numberOfPayments;
            return this;
        }
    }
}
