/*
 * Request body for buying a contract for a card with cash, identified by a PIN code and serialized
 * by Gson under the annotated key names. Instances come only from the nested Builder, because the
 * private constructor, which records the device manufacturer, device code and model from Build, is
 * the only way to create one. build copies the contract, card and PIN values, sends the coupon
 * code only when it is positive, and formats a positive start time as yyyy-MM-dd. When an
 * AcademicProfile is set, build fills the holder, identity and document fields and sets
 * writeContractAndProfile. cashTransaction is true on every body.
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
public class BuyContractWithCashRequestBody {
    public static final String DEVICE_MANUFACTURER_QUERY_PARAM = "device_manufacturer";
    public static final String DEVICE_MODEL_CODE_QUERY_PARAM = "device_model_code";
    public static final String DEVICE_MODEL_NAME_QUERY_PARAM = "device_model_name";

    @SerializedName("contract_id") public int contract_id;
    @SerializedName("card_serial") public long card_serial;

    /**
     * Sent under pin_code exactly as the builder received it, or null if setPinCode was never
     * called.
     */
    @SerializedName("pin_code") public String pinCode;

    @SerializedName("numberOfPayments") public int numberOfPayments;
    /**
     * A boxed Integer, so it stays null and is left out of the JSON unless the builder has a
     * positive code.
     */
    @SerializedName("couponInstituteCode") public Integer couponInstituteCode;
    @SerializedName("couponToken") public String couponToken;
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

    @SerializedName("ravKavDocName") public String ravkavDocName;

    /**
     * Nothing in this class changes it, so every body built here has cashTransaction set to true.
     */
    @SerializedName("cashTransaction") public boolean cashTransaction = true;

    @SerializedName("device_manufacturer") public final String device_manufacturer;
    @SerializedName("device_model_code") public final String device_model_code;
    @SerializedName("device_model_name") public final String device_model_name;

    private static final String DATE_PATTERN = "yyyy-MM-dd";



    private BuyContractWithCashRequestBody() {
        device_manufacturer = Build.MANUFACTURER;
        device_model_code = Build.DEVICE;
        device_model_name = Build.MODEL;
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd in the default time zone with an English locale;
     * for example, 86400000 gives "1970-01-02" in UTC.
     */
    private void setStartDate(long start) {
        Date startDate = new Date(start);
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
        this.startDate = formatter.format(startDate);
    }



    /**
     * Values default to 0 or null until set, and the setters return this for chaining.
     */
    public static class Builder {
        private int contractId;
        private long cardSerial;

        private int couponInstituteCode;

        private long startDate;

        private AcademicProfile profile;

        private String couponToken;
        private String pinCode;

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

        public Builder setPinCode(String pinCode) {
            this.pinCode = pinCode;
            return this;
        }

        public BuyContractWithCashRequestBody build() {
            BuyContractWithCashRequestBody body = new BuyContractWithCashRequestBody();
            body.contract_id = this.contractId;
            body.card_serial = this.cardSerial;
            body.pinCode = this.pinCode;

            // Positive codes only: 0 or a negative value leaves the field null, so the key is
            // omitted, while 75 is sent as 75.
            if (this.couponInstituteCode > 0) {
                body.couponInstituteCode = this.couponInstituteCode;
            }
            // A start time of zero or less leaves startDate null.
            if (this.startDate > 0){
                body.setStartDate(this.startDate);
            }

            // Setting a profile requires a non-null academy, since universityId is read from it.
            if (this.profile != null){
                body.writeContractAndProfile = true;
                body.academicSchoolYear = this.profile.academicSchoolYear;
                body.holderProfDate = this.profile.profileIdToExtendDate;
                body.holderProfCode = this.profile.profileIdToExtendId;
                // Whenever a profile is present, holderNumber is always this fixed value;
                // otherwise it stays 0.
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
    }
}
