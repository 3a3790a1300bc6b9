/*
 * Accumulates raw record bytes in a GrowableByteBuffer, created with 0x227 as its initial size
 * argument.
 */
package com.zenvovel.calypso.rav_kav_objects;

import com.zenvovel.calypso.GrowableByteBuffer;

public class RavKavRawBytes extends RavKavObject {
	private static final int capacity = 0x227;
	
	private GrowableByteBuffer rawBytes = new GrowableByteBuffer(capacity);

	public RavKavRawBytes(int id) {
		super(id);
	}

	public void addBytes(GrowableByteBuffer buf) {
		rawBytes.writeBytes(buf.getBuffer(), 0, buf.size());
	}
	
	/**
	 * Returns the internal buffer itself, so any change a caller makes shows up here.
	 */
	public GrowableByteBuffer getBytes() {
		return rawBytes;
	}
}
