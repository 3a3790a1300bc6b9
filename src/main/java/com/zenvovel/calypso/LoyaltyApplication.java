package com.zenvovel.calypso;

import android.app.Application;

import com.zenvovel.calypso.SamWebService.SoapResult;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.util.ArrayList;

/**
 * Application extension to provide application specific variables externally to other classes.
 */
public class LoyaltyApplication extends Application {
	public static String serverAddress = "203.0.113.10";

	/**
	 * Process-wide static state: openTransactionCall sets it, and the write methods read it and
	 * clear the card objects.
	 */
	private static ArrayList<RavKavObject> cardObjects;
	/**
	 * Row 1's channelId from the last open transaction; the write methods add it to 9000.
	 */
	private static int extraCode;

	/**
	 * The last response from the web service.
	 */
	public static SoapResult lastResponse;

	/**
	 * @return the cardObjects
	 */
	public static ArrayList<RavKavObject> getCardObjects() {
		return cardObjects;
	}

	/**
	 * @param setExtraCode
	 *            the extra code
	 */
	public static void setExtraCode(int setExtraCode) {
		extraCode = setExtraCode;
	}

	/**
	 * @param cardObjects
	 *            the cardObjects to set
	 */
	public static void setCardObjects(ArrayList<RavKavObject> cardObjects) {
		LoyaltyApplication.cardObjects = cardObjects;
	}

	/**
	 * @return the version
	 */
	public static String getVersion() {
		return "1.10";
	}

	/**
	 * @return the extraCode
	 */
	public static int getExtraCode() {
		return extraCode;
	}
}
