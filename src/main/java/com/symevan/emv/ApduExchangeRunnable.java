/*
 * Runs a polling loop that pulls APDU commands from the native EMV layer through the shared
 * EMVHandler, turns each into a hex string, sends it with handler.settings.buildCommand and
 * returns the parsed reply through setApduResult. The handler's running and cancelled flags are
 * checked at the start of every pass. waitingResponse is set only around the blocking send. A good
 * reply loops on to the next command. A null, rejected or wrongly sized reply stores errTimeout in
 * lastError and ends the exchange through finishExchange.
 */
package com.symevan.emv;

import android.util.Log;

import com.symevan.utils.StringUtils;

/**
 * 在EMV库与读卡器之间转发APDU命令和响应
 */
class ApduExchangeRunnable implements Runnable {
    /**
     * Must be assigned before run(), because every pass reads its flags, settings and param.
     */
    EMVHandler handler;
    
    public void run() {
        do {
            if (!handler.running)
                return;
            if (handler.cancelled)
                return;
            
            com.symevan.emv.Apdu_Send send = handler.getApduCommand();
            if (send == null) {
                try {
                    // No command is queued yet, so the loop waits 4 ms and polls again instead of
                    // spinning.
                    Thread.sleep(4);
                } catch(Exception e) {}
                continue;
            }
            
            short len = send.getDataLength();
            byte[] sendHeader = send.getHeader();
            // An all-zero header is dropped, and the loop polls again at once without sleeping.
            if (sendHeader[0] == 0x00 && sendHeader[1] == 0x00 && sendHeader[2] == 0x00 && sendHeader[3] == 0x00) {
                continue;
            }
            
            byte[] sendData = new byte[len];
            
            if (len > 0) {
                System.arraycopy(send.getData(), 0, sendData, 0, len);
            }
            
            // The header comes first, then the length byte, and the cast keeps only its low 8
            // bits. Example: header 00 A4 04 00, length 2, data 3F 00 and expected length 0 give
            // "00a40400023f0000". With length 0, only the header plus "00" is sent.
            String command = handler.toHex(sendHeader, 4) + handler.toHex(new byte[]{(byte) len}, 1);
            if (len > 0) {
                command += handler.toHex(sendData, sendData.length) + handler.toHex(new byte[]{(byte) send.getExpectedLength()}, 1);
            }

            if (handler.isDebug()) {
                Log.d("EMVHandler","send => " + command);
            }
            
            handler.waitingResponse = true;
            
            com.symevan.Apdu_Resp thisResp = new com.symevan.Apdu_Resp();
            String response = handler.settings.buildCommand(handler.param.getMode(), command);
            handler.waitingResponse = false;
            
            if (response == null) {
                if (handler.isDebug()) {
                    Log.d("EMVHandler","Response <= [null] (Timeout)");
                }
                handler.lastError = EMVConstants.errTimeout;
            } 
            else {
                if (handler.isDebug()) {
                    Log.d("EMVHandler","Response <= " + response);
                }
                
                if (handler.isValidResponse(response)) {
                    //use space to split every 2 chars;  make the string formatter to be " nn nn xx xx"
                    String formatedResponse = response.replaceAll("..", "$0 ").trim();
                    String[] parts = formatedResponse.split(" ");
                    int responseLength = parts.length;
                    // A reply is two length bytes, then the data bytes, then two status bytes.
                    // Example "0002AABB9000": the parts are 00 02 AA BB 90 00, so dataLength is 2.
                    // Since 2+4 equals 6 parts, the data is substring(4, 8) = "AABB", sw1 is 0x90
                    // and sw2 is 0x00.
                    int dataLength = Integer.parseInt(parts[0], 16) * 256 + Integer.parseInt(parts[1], 16);
                    if (dataLength + 4 == responseLength){
                        thisResp.setStatus((short)dataLength);
                        if (dataLength != 0) {
                            int i = 4 + 2 * dataLength;
                            try{
                                thisResp.setData(StringUtils.hexStringToBytes(response.substring(4, i)));
                                
                            } catch(Exception e) {
                                Log.d("EMVHandler", e.getMessage());
                            }
                           
                        }
                        else {
                        	// A reply with no data gets a zero-filled 512-byte buffer instead.
                        	thisResp.setData(new byte[512]);
                        }
                        
                        byte[] tmp = StringUtils.hexStringToBytes(parts[responseLength - 2]);
                        thisResp.setSw1(tmp[0]);
                        
                        tmp = StringUtils.hexStringToBytes(parts[responseLength - 1]);
                        thisResp.setSw2(tmp[0]);
                        
                        // Copies the values into this package's Apdu_Resp, the type that the
                        // native setApduResult takes.
                        com.symevan.emv.Apdu_Resp thisResptmp = new com.symevan.emv.Apdu_Resp();
                        thisResptmp.setData(thisResp.getData());
                        
                        thisResptmp.setStatusWord(thisResp.getStatus());
                        thisResptmp.setSw1(thisResp.getSw1());
                        thisResptmp.setSw2(thisResp.getSw2());
                        handler.setApduResult(thisResptmp);
                        continue;
                    } else {
                        handler.lastError = EMVConstants.errTimeout;
                    }
                } else {
                    handler.lastError = EMVConstants.errTimeout;
                }
            }
            // Reached only after a failure: this closes the native exchange and clears running.
            handler.finishExchange();
            return;
        } while (true);
    }
}
