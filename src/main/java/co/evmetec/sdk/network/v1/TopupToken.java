package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Stores information about the order token from the topup server.
 **/
public class TopupToken {
	/**
	 * Field names follow the server JSON: a camelCase token and a snake_case operator id.
	 */
	@SerializedName("topupToken") public String topupToken;
	@SerializedName("operator_id") public int operatorId;
}
