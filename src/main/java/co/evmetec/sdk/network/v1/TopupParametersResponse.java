package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * wrapper response for requesting the topup parameters from the server
 */

public class TopupParametersResponse implements Serializable {

	/**
	 * Unwraps the "topupParameters" object. The field is null if the object is absent.
	 */
	@SerializedName("topupParameters")
	public TopupParameters topupParameters;
}
