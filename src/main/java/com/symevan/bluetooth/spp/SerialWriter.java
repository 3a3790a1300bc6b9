/*
 * Converts a hex command string to bytes and writes them to the output stream, flushing after each
 * call.
 */
package com.symevan.bluetooth.spp;

import android.util.Log;

import com.symevan.utils.StringUtils;

import java.io.OutputStream;

public class SerialWriter {
    private OutputStream output;

    public void writeCommand(String command)
    {        
    	Log.d("BLE SerialWriter","Command ==>" + command);

        try {
            // A null command writes nothing but still flushes, and any failure is printed and
            // swallowed.
            if (null != command) {
                byte[] cdata = StringUtils.hexStringToBytes(command);
                this.output.write(cdata);
            }
            this.output.flush();
        } catch (Exception e) {
            System.out.println("Write data fail! " + e.getMessage());
        }
    }
}
