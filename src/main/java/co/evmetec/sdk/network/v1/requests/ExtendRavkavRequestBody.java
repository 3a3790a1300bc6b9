/*
 * Gson request body that sends one card serial as the number card_serial, where
 * AddPreOrderRavkavRequestBody sends a string.
 */
package co.evmetec.sdk.network.v1.requests;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ExtendRavkavRequestBody {

    @SerializedName("card_serial")
    long cardSerial;

    public ExtendRavkavRequestBody(long ravkavSerial) {
        cardSerial = ravkavSerial;
    }
}
