/*
 * Gson request body carrying one card serial, sent as the string field card_serial; @Keep stops
 * code shrinking from removing the class.
 */
package co.evmetec.sdk.network.v1.requests;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class AddPreOrderRavkavRequestBody {

    @SerializedName("card_serial")
    public String cardSerial;

    public AddPreOrderRavkavRequestBody(String ravkavSerial) {
        cardSerial = ravkavSerial;
    }
}
