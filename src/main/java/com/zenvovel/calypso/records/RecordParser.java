package com.zenvovel.calypso.records;

import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Base for record parsers. Dates here count from 1 Jan 1997 00:00 UTC, and results are Unix epoch
 * milliseconds.
 */
public abstract class RecordParser {
	
	public abstract RavKavObject parseRecord(int address, byte[] content);

	public abstract String getRecordName();
	
	public abstract int getRecordSize();
	
	/**
	 * Takes seconds since 1997 and returns epoch milliseconds.
	 */
	protected long toDateMillis(long time) {
		return toDateMillisSince1997(time, false);
	}
	
	/**
	 * Inverse of toDateMillis. Integer division truncates toward zero, so the millisecond part is
	 * dropped.
	 */
	protected long toSecondsSince1997(long date) {
		Calendar cal = Calendar.getInstance(); 
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.set(1997, Calendar.JANUARY, 1, 0, 0, 0);
		// Calendar.set leaves the current milliseconds in place, so they are cleared to keep the
		// base exact.
		cal.set(Calendar.MILLISECOND, 0);
		return (date - cal.getTimeInMillis()) / 1000;
	}
	
	protected long toDateMillisSince1997(long time, boolean isInDays) {
		long time2 = time * 1000;
		// In days, a value of 2 becomes 2 * 1000 * 86400 = 172,800,000 ms.
		if (isInDays)
			time2 *= 60 * 60 * 24;
		
		Calendar cal = Calendar.getInstance(); 
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.set(1997, Calendar.JANUARY, 1, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime().getTime() + time2;
	}
	
	protected long readBitsFromBit(byte[] source, int fromBit, int len) throws ArrayIndexOutOfBoundsException {
		int byteOffset = fromBit / 8;
		int bitOffset = fromBit % 8;
		// fromBit counts from the MSB of byte 0. For example, fromBit 10 gives byte 1 with
		// firstBitMSB 5.
		return readBitsAt(source, byteOffset, 7 - bitOffset, len);	
	}
	
	protected long readBitsAt(byte[] source, int byteStart, int firstBitMSB, int len) throws ArrayIndexOutOfBoundsException {
		return readBits(source, byteStart, firstBitMSB, len);
	}

	/**
	 * Reads a big-endian bit field of {@code length} bits, starting at byte byteStart
	 * at bit firstBitMSB of that byte.
	 * Bytes at offset 29 or later are never read, and reading stops at the end of the source.
	 *
	 * @param source is the buffer to read the bits from	
	 * @param byteStart is the initial byte offset to read the bits from	
	 * @param firstBitMSB is the bit of the first byte to start from, 
	 * firstBitMSB == 0 means start from LSB, firstBitMSB == 7 means start from MSB
	 * @param length is the number of bits to read 
	 *
	 * @return the bits read, accumulated in an int, or 0 if byteStart is 29 or more or outside source
	 */
	public long readBits(byte[] source, int byteStart, int firstBitMSB, int length) throws ArrayIndexOutOfBoundsException {
		int i = byteStart;
		// Keeps the low firstBitMSB + 1 bits. For example, firstBitMSB 5 gives 0xff >> 2 = 0x3f.
		long mask = 0xffL >> (8 - (firstBitMSB + 1));
		int ret = 0;
		int wholeBytesSub;
		int len = length; 
		int offset = 29;
		
		if (i >= offset)
			return 0;
		
		try {
			ret = (int) (source[i] & mask);
		} catch(ArrayIndexOutOfBoundsException e) {
			return ret;
		}
		
		i++;
		wholeBytesSub = len - (firstBitMSB + 1);
		if (wholeBytesSub < 0) {
			// The field ends inside the first byte, so the bits after it are shifted out. For
			// example, firstBitMSB 7 and length 3 shift right by 5.
			return ret >> -wholeBytesSub;
		}

		try {
			while (wholeBytesSub > 7 && (i) < offset) {
				ret = (ret << 8) | (source[i] & 0xff);
				wholeBytesSub -= 8;
				i++;
			}
			
			if (wholeBytesSub > 0 && (i) < offset)
				ret = (ret << wholeBytesSub) | ((source[i] & 0xff) >> (8 - wholeBytesSub));
		} catch(ArrayIndexOutOfBoundsException e) {
			return ret;
		}
		
		return ret;
	}
}
