/*
 * Body carrying one appLanguage string. The constants name two values, and DEFAULT_LANGUAGE holds
 * the same text as HEBREW.
 */
package co.evmetec.sdk.network.v1.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class TokenLanguageParamsV1 {
    public static final String HEBREW = "hebrew";
    public static final String ENGLISH = "english";
    public static final String DEFAULT_LANGUAGE = "hebrew";

    @SerializedName("appLanguage")
    public final String appLanguage;

    public TokenLanguageParamsV1(String appLanguage) {
        this.appLanguage = appLanguage;
    }
}
