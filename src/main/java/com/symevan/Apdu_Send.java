/*
 * Private holder of a 512-byte buffer plus data and expected lengths, both starting at 0.
 */
package com.symevan;

public class Apdu_Send {
	private short expectedLength = 0;
	private byte[] buffer = new byte[512];
	private short dataLength = 0;
}
