package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a standard API Response from the EvmeTec server. They always specify the operation
 *  status, with an optional body <T> of data.
 */

public class ApiResponse<T> {

	public static class ResponseStatus {
		@SerializedName("errorCode") public int errorCode;
		@SerializedName("errorMsg") public String errorMsg;
	}

	/**
	 * Status comes with every response. data stays null when the response carries no body.
	 */
	@SerializedName("status") public ResponseStatus status;
	@SerializedName("data") public T data;
	@SerializedName("badParams") public String badParams;
}
