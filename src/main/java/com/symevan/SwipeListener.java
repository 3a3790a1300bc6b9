/*
 * Callbacks for swipe events, EMV and print status, card detection and errors;
 * SwipeHandler.notifyData calls onSwipeError on each listener.
 */
package com.symevan;

import com.symevan.enums.CardDetected;
import com.symevan.enums.EmvStatus;
import com.symevan.enums.PrintStatus;

public interface SwipeListener {
	public void onSwipeEvent(SwipeEvent swipeEvent);
	public void onEmvStatus(EmvStatus emvStatus);
	public void onPrintStatus(PrintStatus printStatus);
	public void onCardDetected2(CardDetected cardDetected);
	public void onSwipeError(SwipeEvent swipeEvent);
}
