package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Wrapper for a list of credit cards
 */

public class CreditCardList {
	/**
	 * Gson fills this from "creditCards". It is null when the key is missing.
	 */
	@SerializedName("creditCards") public ArrayList<CreditCard> creditCards;
}
