/*
 * Base for the decoded card objects: it keeps an id and formats stored times for toString output.
 */
package com.zenvovel.calypso.rav_kav_objects;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RavKavObject {
	private int id;
	
	public RavKavObject(int id) {
		this.id = id;
	}
	
	/**
	 * Reads time as epoch milliseconds in UTC. Calendar months start at 0, hence the +1, so a time
	 * of 0 gives " 1.1.1970".
	 */
	protected String getDtString(long time) {
		Date date = new Date(time);
		Calendar c = Calendar.getInstance(); 
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		return " " + day + "." + month + "." + year;
	}

	public int getId() {
		return id;
	}
}
