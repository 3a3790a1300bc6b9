/*
 * Collects counter values in one static list that every instance shares, and reads them back by
 * position.
 */
package com.zenvovel.calypso.rav_kav_objects;

import java.util.ArrayList;

public class RavKavCounter  extends RavKavObject  {
	public RavKavCounter(int id) {
		super(id);
	}

	private static ArrayList<Integer> counters = new ArrayList<Integer>();

	/**
	 * The id is a list position, so one that has not been added yet throws
	 * IndexOutOfBoundsException.
	 */
	public static int getCounter(int id) {
		return counters.get(id);
	}

	public void addCounter(int counter) {
		counters.add(counter);
	}
	
	public void clearCounters() {
		counters.clear();
	}

	@Override
	public String toString() {
		return "counters=" + counters;
	}
}
