package com.symevan;

import java.util.EventObject;

/**
 * Event from a SwipeHandler: its type and the text it carries.
 */
public class SwipeEvent extends EventObject {

	public static final int TYPE_DATA = 0;
	public static final int TYPE_CONNECTED = 1;

	private int type;
	private String value;

	public SwipeEvent(Object source, int type, String value) {
		super(source);
		this.type = type;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
