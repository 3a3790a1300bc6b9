/*
 * Bridges Java and the native JNIEMV library. Native methods hand out APDU commands, accept
 * results and close the exchange. The package-private flags running, cancelled, waitingResponse
 * and lastError, along with settings, are shared with ApduExchangeRunnable, which drives the
 * exchange. The hex encoding and reply screening that the runnable uses also live here.
 */
package com.symevan.emv;

import android.util.Log;

import com.symevan.Settings;
import com.symevan.SwipeHandler;

/**
 * EMV 处理类
 * 
 */
public class EMVHandler extends SwipeHandler {
    boolean waitingResponse;
    boolean cancelled;
    int lastError;
	boolean running;
	EMVParam param;
	
	//---------- initialize emv library ----------
 	static {
		try {
			 System.loadLibrary("JNIEMV");
		} catch (Exception | UnsatisfiedLinkError e) {
			Log.d("EMVHandler", "Load library Error!");
		}
 	}

	/**
	 * The exchange loop dereferences this for every command, so it must be assigned before that
	 * loop starts.
	 */
	Settings settings = null;
	private boolean debug;
	
	//---------- get apdu command ----------
	final native Apdu_Send getApduCommand();
	final native void setApduResult(Apdu_Resp resp);
	
	private native void finishExchangeAPDU();
	
	/*-----------------------------------------------------------------------------
	 * end the apdu exchange
	 */
	void finishExchange() {
		finishExchangeAPDU();
		running = false;
	}
	
	String toHex(byte[] data, int len) {
		StringBuilder sb = null;
		sb = new StringBuilder("");
		// Returns null when data is null or empty, or when len is larger than the array.
		if ((data == null || data.length <= 0) || (len > data.length))
			return null;
		for (int i = 0; i < len; i++) {
			// Masking with 0xFF stops sign extension, and single-digit results are zero-padded:
			// byte -1 becomes "ff" and 0x0A becomes "0a".
			String hex = Integer.toHexString(data[i] & 0xFF);
			if (hex.length() < 2) {
				sb.append(0);
			}
			sb.append(hex);
		}
		return sb.toString();
	}
	
	boolean isValidResponse(String response) {
		if (response == null) return false;
		if (response.startsWith("ff3f00000000")) return false;
		if (response.startsWith("323f00000000")) return false;
		if (response.startsWith("333f00000000")) return false;
		if (response.equals("00")) return false;
		return true;
	}

	private class AppBean implements Comparable<AppBean> {
		private String preName;
		private String appLabel;
		private String aid;
		private int priority;
		private String defaultName;
		
		@Override
		public int compareTo(AppBean arg0) {
			return comparePriority(arg0);
		}
		
		public int comparePriority(AppBean arg0) {
			// Only the low four bits set the order, in ascending order: priority 0x8E (14) sorts
			// after 0x03 (3).
			Integer i = new Integer(priority & 0x0F);
			return i.compareTo(new Integer(arg0.priority & 0x0F));
		}
		
		public String toString() {
			if (preName != null && !"".equals(preName)) {
				return "appPreName: " + preName;
			}
			if (appLabel != null && !"".equals(appLabel)) {
				return "appLabel: " + appLabel;
			}
			if (aid != null && !"".equals(aid)) {
				return "AID: " + aid;
			}
			return defaultName;
		}
	}
	
	public boolean isDebug() {
        return debug;
    }
	
	public boolean isRunning() {
        return running != false;
    }
	
	public void cancel() {
        cancelled = true;
        // Unlike finishExchange, this leaves running set to true. The loop stops because it sees
        // the cancelled flag.
        this.finishExchangeAPDU();
    }
	
}
