/*
 * Calls settings.swipeHandler.onEvent once with "1b72" and "type_80".
 */
package com.symevan;

class SendTypeRunnable implements Runnable {

	Settings settings;

	@Override
	public void run() {
		settings.swipeHandler.onEvent("1b72","type_80");
	}
}
