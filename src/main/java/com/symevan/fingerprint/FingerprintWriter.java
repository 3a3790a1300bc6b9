/*
 * Sends fingerprint commands through SmartPosJni on a new thread and passes each answer back to
 * FingerprintHandler. For each hex command it sends the bytes, clears response, receives with a
 * timeout argument of 3000, and calls handler.onPacket with byte 9 of the sent command and the hex
 * answer. Commands go one after another, and the single response buffer is reused for each of
 * them.
 */
package com.symevan.fingerprint;

import android.util.Log;

import com.symevan.utils.StringUtils;
import com.fentavel.SmartPosJni;

public class FingerprintWriter
{

    private SmartPosJni smartPos;
    private String tag;
    private StringBuffer response;
    private FingerprintHandler handler;

    /**
     * Returns at once. large selects a 2350-byte receive buffer instead of 20 bytes, enough for
     * the 4626 hex characters FingerprintHandler slices from a template answer.
     */
    public void writeCommands(final String[] commands, final boolean large)
    {

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    byte[] recvBuff;
                    if (large)
                    {
                        recvBuff = new byte[2350];
                    }
                    else
                    {
                        recvBuff = new byte[20];
                    }

                    int iRet = -1;
                    int i = 0;
                    for (String cmd : commands)
                    {
                        i++;

                        if (handler.isCardPresent())
                        {
                            Log.d(tag, "sdkFingerSend cmd=" + cmd);
                        }
                        byte[] sendBuff = StringUtils.hexStringToBytes(cmd);

                        iRet = smartPos.sdkFingerSend(sendBuff, sendBuff.length);

                        if (handler.isCardPresent())
                        {
                            Log.d(tag, "sdkFingerSend iRet=" + iRet);
                        }
                        // Cleared before each receive so onPacket gets only this command's answer.
                        response.setLength(0);

                        iRet = smartPos.sdkFingerRecv(recvBuff, recvBuff.length, 3000);

                        if (handler.isCardPresent())
                        {
                            Log.d(tag, "sdkFingerRecv iRet[" + i + "]=" + iRet);
                        }

                        if (iRet > 0)
                        {
                            byte[] data = new byte[iRet];
                            System.arraycopy(recvBuff, 0, data, 0, iRet);
                            response.append(StringUtils.bytesToHexString(data));
                        }
                        else
                        {
                            // With no data, byte 9 of the send buffer is overwritten with 0xFF so
                            // onPacket takes its error branch. A command shorter than 10 bytes
                            // throws here and ends in the catch.
                            sendBuff[9] = (byte) 0xFF;
                        }

                        // Runs on this worker thread, not the thread that called writeCommands.
                        handler.onPacket(sendBuff[9], response.toString());
                    }

                }
                catch (Exception exception)
                {
                    // Any exception stops the remaining commands, and the handler is told with the
                    // 0xFF error code.
                    System.out.println("Write data fail! " + exception.getMessage());
                    handler.onPacket((byte) 0xFF, "");
                }
            }
        }).start();
    }
}
