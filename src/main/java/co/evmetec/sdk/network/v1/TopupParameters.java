/*
 * Top-up settings from the server: school year plus two day counts, all kept as strings that
 * callers must parse.
 */
package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * contains the topup parameters
 */

public class TopupParameters implements Serializable {

	@SerializedName("academicSchoolYear") public String academicSchoolYear;
	@SerializedName("expiredDaysToRenew") public String expiredDaysToRenew;
	@SerializedName("alertDaysToRenew") public String alertDaysToRenew;

}
