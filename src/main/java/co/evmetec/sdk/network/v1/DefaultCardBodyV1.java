/*
 * Request body whose only JSON field, isDefault, is always true.
 */
package co.evmetec.sdk.network.v1;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class DefaultCardBodyV1 {
    @SerializedName("isDefault")
    public final boolean isDefault = true;
}
