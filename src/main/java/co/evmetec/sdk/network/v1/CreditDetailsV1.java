/*
 * Immutable set of saved credit card and cardholder details, built in one constructor call and
 * serialized by Gson under the annotated keys. All eight fields are private and final, and the
 * class has no getters, so the values leave the object only through serialization or reflection.
 */
package co.evmetec.sdk.network.v1;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class CreditDetailsV1 {
    @SerializedName("creditCardLastDigits")
    private final String creditCardLastDigits;

    @SerializedName("creditCardExpDate")
    private final String creditCardExpDate;

    @SerializedName("creditCardToken")
    private final String creditCardToken;

    @SerializedName("creditCardTokenTelofun")
    private final String creditCardTokenTelofun;
    @SerializedName("creditCompany")
    private final String creditCompany;

    @SerializedName("firstName")
    private final String firstName;

    @SerializedName("lastName")
    private final String lastName;

    @SerializedName("email")
    private final String email;

    /**
     * Stores each argument as given, with no checks. Null arguments are allowed, and Gson omits
     * those keys by default.
     */
    public CreditDetailsV1(String creditCardLastDigits, String creditCardExpDate, String creditCardToken, String creditCardTokenTelofun, String creditCompany, String firstName, String lastName, String email) {
        this.creditCardLastDigits = creditCardLastDigits;
        this.creditCardExpDate = creditCardExpDate;
        this.creditCardToken = creditCardToken;
        this.creditCardTokenTelofun = creditCardTokenTelofun;
        this.creditCompany = creditCompany;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }
}
