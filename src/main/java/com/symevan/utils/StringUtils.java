package com.symevan.utils;

public class StringUtils {

	/**
	 * Hex digits to bytes, two digits a byte, either case.
	 */
	public static byte[] hexStringToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * Bytes to lowercase hex, two digits a byte.
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() < 2) {
				sb.append(0);
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * Hex-encoded text to text, one character a byte.
	 */
	public static String hexToString(String hex) {
		StringBuilder sb = new StringBuilder();
		for (byte b : hexStringToBytes(hex)) {
			sb.append((char) (b & 0xFF));
		}
		return sb.toString();
	}
}
