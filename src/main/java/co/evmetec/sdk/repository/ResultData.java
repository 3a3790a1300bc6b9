/*
 * Mutable result holding a message, an int code and an optional boxed detail.
 */
package co.evmetec.sdk.repository;

import android.support.annotation.Nullable;

public class ResultData {

    public String message;
    public int code;
    @Nullable
    public Integer detail;
}
