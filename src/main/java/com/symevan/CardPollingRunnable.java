/*
 * Loops while settings.polling is true, probing every 100 ms for a type A card, then type B, then
 * M1. The first probe whose reply HCBoolean.isEmpty does not flag clears polling and reports its
 * CardDetected type to settings.swipeHandler.
 */
package com.symevan;

import com.symevan.enums.CardDetected;
import com.symevan.utils.HCBoolean;

class CardPollingRunnable implements Runnable {

	Settings settings;

	@Override
	public void run() {
		while (settings.polling) {
			try {
				// Check NFC cards in turn: TYPEA, TYPEB and M1.
				if (HCBoolean.isEmpty(settings.readIndexFive())) {
					if (HCBoolean.isEmpty(settings.readData())) {
						if (!HCBoolean.isEmpty(settings.readPrefixed0A())) {
							// M1 card detected
							settings.polling = false;
							settings.swipeHandler.onCardDetected(CardDetected.NFC_M1);
						}
					} else {
						// TYPEB card detected
						settings.polling = false;
						settings.swipeHandler
								.onCardDetected(CardDetected.NFC_TYPEB);
					}
				} else {
					// TYPEA card detected
					settings.polling = false;
					settings.swipeHandler
							.onCardDetected(CardDetected.NFC_TYPEA);
				}
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and ends the loop; other exceptions are printed, and
				// the loop tries again after the same 100 ms wait.
				Thread.currentThread().interrupt();
				break;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}
}
