/*
 * Hides two Android NFC tag-detection strategies behind one lifecycle API. The hosting activity
 * forwards its onCreate, onNewIntent, onResume and onPause calls, and receives each detected Tag
 * through NdefCallback.
 */
package com.zenvovel.calypso.ndef;

import android.app.Activity;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Build;

abstract public class NdefDetector {

	/**
	 * API 19 and later get reader mode, and older devices fall back to foreground dispatch.
	 */
	public static NdefDetector factory(Activity activity, NdefCallback callback) {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 19) {
			return new NdefDetectorReaderMode(activity, callback);
		}
		
		return new NdefDetectorForegroundDispatch(activity, callback);
	}
	
	public interface NdefCallback {
		public void handleTagDetected(Tag tag);
	}
	
	protected NdefCallback callback = null;
	protected Activity activity = null;
	
	public NdefDetector(Activity activity, NdefCallback callback) {
		this.callback = callback;
		this.activity = activity;
	}
	
	abstract public boolean onCreate();
	
	abstract public void onNewIntent(Intent intent);

	abstract public void onResume();

	abstract public void onPause();
		
}
