package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class serves as a wrapper for lists of contracts.
 */

public class ContractList implements Serializable {

	/**
	 * Gson fills this from the "contracts" key. It stays null when the key is absent.
	 */
	@SerializedName("contracts")
	public ArrayList<Contract> contracts;
}
