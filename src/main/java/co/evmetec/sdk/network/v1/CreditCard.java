package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Stores the required information for a passenger's credit card.
 * The Credit card is packed with the passenger credit card ID and not "real" credit card ID.
 */

public class CreditCard {
	@SerializedName("passengersCreditCardId") public String passengersCreditCardId;
	@SerializedName("creditCardLastDigits") public String creditCardLastDigits;
	@SerializedName("creditCardExpDate") public String creditCardExpDate;
	@SerializedName("creditCompany") public String creditCompany;
	@SerializedName("creditCardFirstName") public String creditCardFirstName;
	@SerializedName("creditCardLastName") public String creditCardLastName;
	@SerializedName("isDefault") public String isDefault = null;

	public String getFullName() {
		return creditCardFirstName + " " + creditCardLastName;
	}

	/**
	 * Returns the last four characters. The stored value must hold at least four, or substring
	 * throws.
	 */
	public String getLastFourDigits() {
		return creditCardLastDigits.substring(creditCardLastDigits.length() - 4,
			creditCardLastDigits.length());
	}

	/**
	 * Only the exact string "t" counts as default. Null or any other value means not default.
	 */
	public boolean isDefaultCard() {
		return "t".equals(isDefault);
	}
}
