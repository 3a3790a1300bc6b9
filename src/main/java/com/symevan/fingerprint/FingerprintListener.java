/*
 * Callback that receives a result code, with data on "00" and null data on the failure codes
 * FingerprintHandler sends.
 */
package com.symevan.fingerprint;

public interface FingerprintListener {

	public void onResult(String code, byte[] data);
}
