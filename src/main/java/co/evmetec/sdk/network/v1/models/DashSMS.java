/*
 * Message body with no @SerializedName, so Gson writes each field under its own name:
 * country_code, phonenumber and text.
 */
package co.evmetec.sdk.network.v1.models;

import android.support.annotation.Keep;

@Keep
public class DashSMS {
    private String country_code;
    private String phonenumber;
    private String text;

    public DashSMS(String country_code, String phonenumber, String text) {
        this.country_code = country_code;
        this.phonenumber = phonenumber;
        this.text = text;
    }
}
