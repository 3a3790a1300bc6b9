/*
 * Delivers tags through NFC foreground dispatch. onCreate prepares the pending intent, the filters
 * and the adapter, and onResume and onPause switch dispatch on and off. The system then hands the
 * tag back to the activity as an intent, and onNewIntent passes it to the callback.
 */
package com.zenvovel.calypso.ndef;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;

public class NdefDetectorForegroundDispatch extends NdefDetector {
	
	private NfcAdapter mAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFiltersArray;
	private String[][] techListsArray;
	

	public NdefDetectorForegroundDispatch(Activity activity, NdefCallback callback) {
		super(activity, callback);
	}

	@Override
	public boolean onCreate() {
	    // FLAG_ACTIVITY_SINGLE_TOP makes a tag reach the running activity through onNewIntent
	    // instead of starting a new instance.
	    Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);

	    IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
	    try {
	        // A wildcard MIME type lets the filter match NDEF tags of any payload type, and a
	        // MalformedMimeTypeException is rethrown unchecked.
	        ndef.addDataType("*/*");
	    } catch (IntentFilter.MalformedMimeTypeException e) {
	    	throw new RuntimeException("fail", e);
	    }
	    
	    intentFiltersArray = new IntentFilter[] {ndef, };	    
        techListsArray = new String[][] { new String[] { NfcB.class.getName() } };

	    mAdapter = NfcAdapter.getDefaultAdapter(activity);
	    
	    // False means the device has no NFC adapter, and onResume and onPause then return without
	    // doing anything, even if onCreate was never called.
	    return mAdapter != null;
	}

	@Override
	public void onNewIntent(Intent intent) {
		final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		callback.handleTagDetected(tag);
	}

	@Override
	public void onResume() {
	    if (mAdapter == null) {
	        return;
	    }
	    mAdapter.enableForegroundDispatch(activity, pendingIntent, intentFiltersArray, techListsArray);
	}

	@Override
	public void onPause() {
	    if (mAdapter == null) {
	        return;
	    }
	    mAdapter.disableForegroundDispatch(activity);
	}
}
