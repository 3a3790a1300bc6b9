package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Represents an object with ID and name - the most basic item that exists within EvmeTec.
 */

public class NamedIdItem {
	/**
	 * Gson maps "id" and "name". A missing id stays 0.
	 */
	@SerializedName("id") public int id;
	@SerializedName("name") public String name;
}
