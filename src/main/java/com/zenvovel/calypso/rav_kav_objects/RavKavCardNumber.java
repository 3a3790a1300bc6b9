/*
 * Turns up to eight big-endian bytes into a card number, kept in one static field that every
 * instance shares.
 */
package com.zenvovel.calypso.rav_kav_objects;

import java.nio.ByteBuffer;

public class RavKavCardNumber extends RavKavObject  {
	
	private static long cardNumber;

	public static long getCardNumber() {
		return cardNumber;
	}
	
	public RavKavCardNumber(int id) {
		super(id);
	}

	public void addBytes(byte[] bytes) {
		byte[] card_bytes = new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };
		
		int i = 0;
		for (byte b : bytes) {
			// Bytes are right-aligned, so {0x01, 0x02} gives 0x0102 = 258; an empty array gives 0,
			// and more than eight bytes throw ArrayIndexOutOfBoundsException.
			card_bytes[8 - bytes.length + i] = b;
			i++;
		}
		
		ByteBuffer wrapped = ByteBuffer.wrap(card_bytes);
		cardNumber = wrapped.getLong();
	}

}
