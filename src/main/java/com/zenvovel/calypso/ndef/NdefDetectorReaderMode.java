/*
 * Detects tags with NFC reader mode. onResume puts the adapter in reader mode with this object as
 * the ReaderCallback, onPause takes it out again, and each tag passed to onTagDiscovered goes
 * straight to the callback.
 */
package com.zenvovel.calypso.ndef;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

@TargetApi(19)
public class NdefDetectorReaderMode extends NdefDetector implements NfcAdapter.ReaderCallback {
	
	public static int READER_FLAGS = 
			NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

	private boolean nfcType = false;
	
	public NdefDetectorReaderMode(Activity activity, NdefCallback callback) {
		super(activity, callback);
	}
	
	/**
	 * Returns null for a null or empty array, otherwise "0x" followed by two lowercase hex digits
	 * per byte, so {0x1A, (byte) 0xFF} gives "0x1aff"; each digit pair is also printed to standard
	 * output.
	 */
	private String bytesToHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder()
		   .append("0x");
		final char[] chars = new char[2];
		if(bytes ==null || bytes.length <=0) {
		   return null;
		}

		for(int i=0;i<bytes.length;i++) {          
		    chars[0] = Character.forDigit( (bytes[i]>>>4) & 0x0F, 16);
		    chars[1] = Character.forDigit(bytes[i] & 0x0F, 16);
		    System.out.println(chars);
		    builder.append(chars);
		}             
		return builder.toString();
	}
	
	@Override
	public boolean onCreate() {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		// Ready only when an adapter exists and NFC is switched on.
		return nfcAdapter != null && nfcAdapter.isEnabled();
	}

	/**
	 * Reader mode hands tags to onTagDiscovered, so there are no intents to handle here.
	 */
	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onResume() {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		Bundle options = new Bundle();
		options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 10000);

		if (nfcAdapter != null)
			nfcAdapter.enableReaderMode(activity, this,
					NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
							| NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V
							| NfcAdapter.FLAG_READER_NFC_BARCODE | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
					options);
	}
	
	@Override
	public void onPause() {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		if (nfcAdapter != null)
			nfcAdapter.disableReaderMode(activity);
	}

	/**
	 * Android calls this on a binder thread, not on the main thread.
	 */
	@Override
	public void onTagDiscovered(Tag tag) {
		callback.handleTagDetected(tag);
	}
}
