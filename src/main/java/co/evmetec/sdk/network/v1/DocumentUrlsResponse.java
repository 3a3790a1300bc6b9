package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * wrapper response for requesting the document urls from the server
 */

public class DocumentUrlsResponse implements Serializable {

	/**
	 * Unwraps "urls". The field is null when the key is missing.
	 */
	@SerializedName("urls")
	public DocumentUrls urls;
}
