/*
 * Collects fingerprint template data from the reader and hands it to FingerprintListeners. A 0x71
 * answer with status "00" makes notifyConnected send one command per template through
 * FingerprintWriter. Each later 0x0a answer appends a fixed slice of hex to buffer, and when
 * receivedCount reaches templateCount the whole buffer is decoded to bytes and delivered with code
 * "00". Failures deliver the device status code, or "FF", with null data. onSwipeError is a second
 * path that gathers "02" and "08" response chunks while receiving is set.
 */
package com.symevan.fingerprint;

import android.util.Log;

import com.symevan.Settings;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.enums.CardDetected;
import com.symevan.enums.EmvStatus;
import com.symevan.enums.PrintStatus;
import com.symevan.mpos.MposHandler;
import com.symevan.utils.HCBoolean;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FingerprintHandler extends MposHandler implements SwipeListener
{
    private static String TAG = FingerprintHandler.class.getSimpleName();

    private StringBuffer buffer;
    private List<FingerprintListener> fingerprintListeners = new ArrayList<FingerprintListener>();
    private int templateCount;
    private boolean receiving;
    private Settings settings;
    private int receivedCount;
    private static FingerprintHandler instance;
    private FingerprintWriter writer;

    /**
     * Pads to two hex digits: 5 gives "05" and 26 gives "1a". Values of 256 or more give three
     * digits.
     */
    private String toHex(int value)
    {
        if (value < 16)
            return "0" + Integer.toHexString(value);
        else
            return Integer.toHexString(value);
    }

    /**
     * Keeps hex characters 18 through 4625, which is 4608 characters or 2304 bytes per template. A
     * shorter answer throws StringIndexOutOfBoundsException.
     */
    private String parseCardData(String cardData)
    {
        return cardData.substring(18, 4626);
    }

    /**
     * Resets buffer and receivedCount before requesting, so a new round does not mix with slices
     * from an earlier one. It then builds commands for template indexes 0 to templateCount-1, each
     * wrapped by settings.toHexWord, and sends them as one batch with the large receive buffer.
     */
    private void notifyConnected()
    {
        buffer.setLength(0);
        receivedCount = 0;
        String[] cmds = new String[templateCount];
        for (int i = 0; i < templateCount; i++)
        {
            cmds[i] = settings.toHexWord(toHex(i));
        }
        if (!HCBoolean.isEmpty(writer))
        {
            writer.writeCommands(cmds, true);
        }
        return;

    }

    /**
     * Dispatches on the byte that FingerprintWriter copies from index 9 of the sent command, or on
     * 0xFF when nothing was received or sending failed.
     */
    public void onPacket(byte cmd, String data)
    {
        String code = "";

        if (cmd == ((byte) 0x71))
        {
            // isCardPresent acts only as a log switch here. MposHandler returns its logging flag
            // from it.
            if (isCardPresent())
            {
                Log.d(TAG, data);
            }

            if (!HCBoolean.isEmpty(data))
            {
                // Characters 18 and 19 hold the status byte. Any value other than "00" ends the
                // round with that code and null data, and no templates are requested.
                code = data.substring(18, 20);
                if (!code.equals("00"))
                {
                    for (FingerprintListener l : fingerprintListeners)
                    {
                        l.onResult(code, null);
                    }
                    return;
                }
                notifyConnected();
            }
        }
        else if (cmd == ((byte) 0x0a))
        {
            // The counter rises before the slice is cut, so it also counts an answer whose slicing
            // then throws.
            receivedCount += 1;
            String cardData = parseCardData(data);
            if (isCardPresent())
            {
                Log.d(TAG, "fpCount:" + receivedCount);
            }

            // Example: with templateCount 3, the third 0x0a answer appends its slice and delivers
            // all three slices, 13824 hex characters, decoded by hexStringToBytes.
            if (receivedCount == templateCount)
            {
                buffer.append(cardData);
                for (FingerprintListener l : fingerprintListeners)
                {
                    l.onResult("00", StringUtils.hexStringToBytes(buffer.toString()));
                }
                return;
            }
            buffer.append(cardData);
        }
        else if (cmd == ((byte) 0xFF))
        {
            // 0xFF comes from FingerprintWriter after an empty receive or an exception.
            code = "FF";
            for (FingerprintListener l : fingerprintListeners)
            {
                l.onResult(code, null);
            }
            return;
        }
    }

    @Override
    public void onSwipeEvent(SwipeEvent evt)
    {
    }

    @Override
    public void onEmvStatus(EmvStatus status)
    {

    }

    /**
     * Acts only while receiving is set. The first two characters of the parsed response mark the
     * chunk: "02" appends the rest, and "08" appends the last part, clears receiving and delivers.
     */
    @Override
    public void onSwipeError(SwipeEvent evt)
    {
        String content = evt.getValue();
        if (receiving)
        {
            String substr = settings.parseResponseData(content);
            if ("02".equals(substr.subSequence(0, 2)))
            {
                buffer.append(substr.substring(2));
            }
            else if ("08".equals(substr.subSequence(0, 2)))
            {
                buffer.append(substr.substring(2));
                receiving = false;

                // Each hex character c becomes the byte parsed from c followed by "0", e.g. "a"
                // gives 0xA0. The result therefore has one byte per character, not per pair.
                byte[] data = new byte[buffer.length()];
                int p = 0;
                while (p < buffer.length())
                {
                    data[p] = (byte) Integer.parseInt(buffer.substring(p, p + 1) + "0", 16);
                    p += 1;
                }
                for (FingerprintListener l : fingerprintListeners)
                {
                    l.onResult("00", data);
                }
            }
        }
    }

    @Override
    public void onPrintStatus(PrintStatus status)
    {

    }

    @Override
    public void onCardDetected2(CardDetected status)
    {
    }
}
