package com.symevan.utils;

public class HCBoolean {

	/**
	 * True for null and for a value whose text is empty.
	 */
	public static boolean isEmpty(Object obj) {
		return obj == null || obj.toString().length() == 0;
	}
}
