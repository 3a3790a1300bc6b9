/*
 * Reads bytes from an input stream, keeps them as two-digit hex strings, and cuts complete frames
 * out of them, passing each payload to the SppHandler. run loops while running is set, pausing 20
 * ms between read passes, and stops at end of stream or on a read error.
 */
package com.symevan.bluetooth.spp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SerialReader implements Runnable
{
	private boolean running;
	private SppHandler handler;
	private InputStream input;
	private StringBuffer buffer;
	/**
	 * Bytes read but not yet consumed, one hex string each, kept across reads so that a frame can
	 * arrive in pieces.
	 */
	private List<String> hexBytes;

	@Override
	public void run()
	{
		int len = -1;
		byte[] data = new byte[8];
		String str = "";
		int length = 0;
		while (this.running)
		{
			try
			{
				while ((len = this.input.read(data)) > 0)
				{
					for (int i = 0; i < len; i++)
					{
						// toHexString sign-extends negative bytes, so -128 gives ffffff80 and only
						// the last two characters, 80, are kept; 10 gives a and becomes 0a.
						str = Integer.toHexString(data[i]);
						if (str.length() == 1)  this.hexBytes.add("0" + str);
						else if (str.length() == 2)  this.hexBytes.add(str);
						else  this.hexBytes.add(str.substring(str.length() - 2, str.length()));
					}
					if (this.hexBytes.size() >= 5)
					{
						// bytes 1 and 2 hold the payload length; wait until the whole frame has arrived
						length = (Integer.parseInt(this.hexBytes.get(1), 16) * 256 + Integer.parseInt(this.hexBytes.get(2), 16));
						// A frame is a header byte, two length bytes, the payload and one trailing
						// byte, so a length of 5 needs 9 held bytes and its payload is entries 3
						// to 7.
						if (this.hexBytes.size() >= length + 4)
						{
							StringBuffer sb = new StringBuffer("");
							for (int j = 0; j < this.hexBytes.size(); j++) sb.append(this.hexBytes.get(j));
							for (int j = 0; j < length; j++) this.buffer.append(this.hexBytes.get(j+3));
							if(handler.isCardPresent()) Log.d("BLE Reader:", this.buffer.toString());
							handler.notifyData(this.buffer.toString().trim());
							// Removes this frame's bytes, keeping any bytes read past the end
							// of this frame.
							this.hexBytes.subList(0, length + 4).clear();
							this.buffer.setLength(0);
						}
					}
				}
				// read returns -1 at end of stream, which ends the outer loop.
				if (len < 0) this.running = false;
			} catch (IOException e)
			{
				System.out.println("Read data fail! " + e.getMessage());
				this.running = false;
			}

			try
	        {
	            Thread.sleep(20);
	        } catch (Exception e)
	        {
	        	
	        }
		}
	}
}
