/*
 * Runs a request/response exchange over a SerialWriter and fans device notifications out to
 * SwipeListeners. transmit clears the stored answer and calls send, which frames the command with
 * a 02 lead, a two-byte length and an XOR byte unless isReady is true, and then polls
 * lastResponse. notifyData stores each incoming string with storeValue, so a waiting transmit
 * picks it up, and then, once connected, matches it against the configured event codes. Unmatched
 * strings go to onEmvStatus or onSwipeError, or, after a "0204" command, to parseCardData, which
 * fills the track, PAN, expiry and service-code fields.
 */
package com.symevan.mpos;

import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.bluetooth.spp.SerialWriter;
import com.symevan.emv.EMVHandler;
import com.symevan.enums.CardDetected;
import com.symevan.enums.EmvStatus;
import com.symevan.enums.PrintStatus;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames commands for the serial link, waits for answers kept in memory, and turns notifications
 * into listener events.
 */
public class MposHandler extends EMVHandler
{

    public static String PLAIN_STATE = "Mpos_Plain_state";
    public static String DUKPT_STATE = "Mpos_dukpt_state";
    public static String BPOS_STATE = "Mpos_BPos_state";
    public static String UNIONPAY_STATE = "Mpos_UnionPay_state";
    /**
     * Milliseconds slept between checks for an answer in transmit.
     */
    private int pollInterval;
    /**
     * Extra attempts in transmit. The total is retryCount + 1, so 0 still sends once.
     */
    private int retryCount;
    /**
     * Per-attempt wait. transmit compares it, times 1000, with the summed poll sleeps.
     */
    private int timeoutSeconds;
    /**
     * A notification equal to this sets wakeRequested through setPolling, even while the link is
     * not marked connected.
     */
    private String resetCode;
    private boolean wakeRequested;
    /**
     * insertedCode, removedCode, swipedCode and lackPaperCode must equal the whole notification,
     * while exitCode, imagesCode, emvOkCode and emvErrCode only need to end it.
     */
    private String insertedCode;
    private String removedCode;
    /**
     * Changed only by setConnected. While false, send writes nothing, transmit returns null and
     * notifyData only stores the string.
     */
    private boolean connected;
    private String swipedCode;
    /**
     * Returned by isReady. When true, send writes commands unframed and transmit returns null
     * right after sending.
     */
    private boolean aborted;
    private String exitCode;
    private String imagesCode;
    private String lackPaperCode;
    /**
     * Read through isPrinting. While true, a notification ending in imagesCode falls through to
     * the later checks.
     */
    private boolean printing;
    private String emvOkCode;
    private String emvErrCode;
    /**
     * Returned by isCardPresent, which the fingerprint classes use only to decide whether to log.
     */
    private boolean logging;
    /**
     * Set by transmit only when the command is exactly "0204". Unmatched notifications are then
     * parsed as card data instead of reported.
     */
    private boolean rawMode;
    /**
     * Set while transmit is waiting for an answer. Each return of transmit after it is set clears
     * it again.
     */
    private boolean inCommand;
    /**
     * volatile, so the polling loop in transmit sees a value that storeValue writes from another
     * thread.
     */
    private volatile String lastResponse;
    /**
     * Card fields filled by parseCardData. clearCardData sets each to an empty string rather than
     * null, which the pan and track2 tests and checkIccChip rely on.
     */
    private String track1;
    private String track2;
    private String track3;
    private String pan;
    private String expiry;
    private String serviceCode;
    private String serialNo;
    private String cardholderName;
    private List<SwipeListener> listeners = new ArrayList<SwipeListener>();
    private static MposHandler instance;

    /**
     * send writes nothing while this is null.
     */
    private SerialWriter writer;

    // lets the delayed connect task reach the private notifier
    static void dispatchConnected(MposHandler handler)
    {
        handler.notifyConnected();
    }

    /**
     * Waits 100 ms and then marks the link connected and notifies listeners. An interrupt during
     * the wait skips both.
     */
    private final Runnable connectTask = new Runnable() {

        MposHandler handler = MposHandler.this;

        @Override
        public void run() {
            try {
                Thread.sleep(100);
                MposHandler.dispatchConnected(handler);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fields are reset first, so an unknown type returns with every field empty. Any exception
     * clears the fields again and raises MAGERR.
     */
    private void parseCardData(String dat)
    {
        clearCardData();
        try
        {
            if (dat != null)
            {
                // Data with this suffix uses fixed offsets: a 2-character type, a 16-character
                // serialNo and a 48-character track2.
                if (dat.endsWith("4d414745"))
                {
                    String type = dat.substring(0, 2);
                    serialNo = dat.substring(2, 18);
                    track2 = dat.substring(18, 66);
                    // Types 06 and 07 also carry a 112-character track3, which puts the PAN length
                    // at character 178.
                    if (type.equals("06") || type.equals("07"))
                    {
                        track3 = dat.substring(66, 178);
                        // The PAN length counts bytes. A length of "10" is 16, so 32 hex
                        // characters are decoded by hexToString, followed by 6 characters of
                        // service code, 2 skipped characters and 8 characters of expiry.
                        int len = Integer.parseInt(dat.substring(178, 180), 16);
                        pan = StringUtils.hexToString(dat.substring(180, 180 + len * 2));
                        serviceCode = StringUtils.hexToString(dat.substring(180 + len * 2, 180 + len * 2 + 6));
                        expiry = StringUtils.hexToString(dat.substring(180 + len * 2 + 6 + 2, 180 + len * 2 + 6 + 2 + 8));
                    }
                    else if (type.equals("03") || type.equals("02"))
                    {
                        int len = Integer.parseInt(dat.substring(66, 68), 16);
                        pan = StringUtils.hexToString(dat.substring(68, 68 + len * 2));
                        serviceCode = StringUtils.hexToString(dat.substring(68 + len * 2, 68 + len * 2 + 6));
                        expiry = StringUtils.hexToString(dat.substring(68 + len * 2 + 6 + 2, 68 + len * 2 + 6 + 2 + 8));
                    }
                    else
                    {
                        // Any other type returns with every field empty and without the chip
                        // check.
                        return;
                    }
                }
                else if (dat.endsWith("4d414752"))
                {
                    // Data with this suffix uses length-prefixed fields. Track lengths count hex
                    // characters, while PAN lengths count bytes.
                    String type = dat.substring(0, 2);
                    if (type.equals("06") || type.equals("07"))
                    {
                        // Example: a length of 0x25 (37) takes track2 from characters 4 to 40.
                        // Being odd, it moves the track3 length to characters 42-43 instead of
                        // 41-42.
                        int len = Integer.parseInt(dat.substring(2, 4), 16);
                        int index = 4 + len;
                        track2 = dat.substring(4, index);
                        // an odd-length field shifts the following fields by one character
                        if (len % 2 == 0)
                        {
                            int len3 = Integer.parseInt(dat.substring(index, index + 2), 16);
                            int end3 = index + 2 + len3;
                            track3 = dat.substring(index + 2, end3);
                            if (len3 % 2 == 0)
                            {
                                int panLen = Integer.parseInt(dat.substring(end3, end3 + 2), 16);
                                int panEnd = end3 + 2 + panLen * 2;
                                pan = StringUtils.hexToString(dat.substring(end3 + 2, panEnd));
                                serviceCode = StringUtils.hexToString(dat.substring(panEnd, panEnd + 6));
                                expiry = StringUtils.hexToString(dat.substring(panEnd + 6 + 2, panEnd + 6 + 2 + 8));
                            }
                            else
                            {
                                // An odd track3 length likewise skips one character before the PAN
                                // length.
                                int panLen = Integer.parseInt(dat.substring(end3 + 1, end3 + 3), 16);
                                int panEnd = end3 + 3 + panLen * 2;
                                pan = StringUtils.hexToString(dat.substring(end3 + 3, panEnd));
                                serviceCode = StringUtils.hexToString(dat.substring(panEnd, panEnd + 6));
                                expiry = StringUtils.hexToString(dat.substring(panEnd + 6 + 2, panEnd + 6 + 2 + 8));
                            }
                        }
                        else
                        {
                            int len3 = Integer.parseInt(dat.substring(index + 1, index + 3), 16);
                            int end3 = index + 3 + len3;
                            track3 = dat.substring(index + 3, end3);
                            if (len3 % 2 == 0)
                            {
                                int panLen = Integer.parseInt(dat.substring(end3, end3 + 2), 16);
                                int panEnd = end3 + 2 + panLen * 2;
                                pan = StringUtils.hexToString(dat.substring(end3 + 2, panEnd));
                                serviceCode = StringUtils.hexToString(dat.substring(panEnd, panEnd + 6));
                                expiry = StringUtils.hexToString(dat.substring(panEnd + 6 + 2, panEnd + 6 + 2 + 8));
                            }
                            else
                            {
                                int panLen = Integer.parseInt(dat.substring(end3 + 1, end3 + 3), 16);
                                int panEnd = end3 + 3 + panLen * 2;
                                pan = StringUtils.hexToString(dat.substring(end3 + 3, panEnd));
                                serviceCode = StringUtils.hexToString(dat.substring(panEnd, panEnd + 6));
                                expiry = StringUtils.hexToString(dat.substring(panEnd + 6 + 2, panEnd + 6 + 2 + 8));
                            }
                        }
                    }
                    else if (type.equals("03") || type.equals("02"))
                    {
                        // Types 02 and 03 carry no track3, and the same odd-length skip applies
                        // after track2.
                        int len = Integer.parseInt(dat.substring(2, 4), 16);
                        int index = 4 + len;
                        track2 = dat.substring(4, index);
                        if (len % 2 == 0)
                        {
                            int panLen = Integer.parseInt(dat.substring(index, index + 2), 16);
                            int panEnd = index + 2 + panLen * 2;
                            pan = StringUtils.hexToString(dat.substring(index + 2, panEnd));
                            serviceCode = StringUtils.hexToString(dat.substring(panEnd, panEnd + 6));
                            expiry = StringUtils.hexToString(dat.substring(panEnd + 6 + 2, panEnd + 6 + 2 + 8));
                        }
                        else
                        {
                            int panLen = Integer.parseInt(dat.substring(index + 1, index + 3), 16);
                            int panEnd = index + 3 + panLen * 2;
                            pan = StringUtils.hexToString(dat.substring(index + 3, panEnd));
                            serviceCode = StringUtils.hexToString(dat.substring(panEnd, panEnd + 6));
                            expiry = StringUtils.hexToString(dat.substring(panEnd + 6 + 2, panEnd + 6 + 2 + 8));
                        }
                    }
                    else
                    {
                        return;
                    }
                }
                else if (dat.startsWith("01") || dat.startsWith("02") || dat.startsWith("03") || dat.startsWith("04")
                        || dat.startsWith("05") || dat.startsWith("06") || dat.startsWith("07"))// plain track data
                {
                    if (dat.endsWith("4d414745") || dat.endsWith("4d414752"))
                    {
                        return;
                    }

                    // The whole string is decoded from hex to text and split at sentinels: B
                    // starts track 1, ^ separates PAN, name and expiry, ; starts track 2, ;99
                    // starts track 3, and ? ends a track.
                    String swipeDat = StringUtils.hexToString(dat);
                    int iB = swipeDat.indexOf("B");
                    int iQ = 0;
                    if (iB >= 0)
                    {
                        iQ = swipeDat.indexOf("?");
                        int i = swipeDat.indexOf("^");
                        // Example: "B123^NAME^2512101?" gives track1 "B123^NAME^2512101", pan
                        // "123", cardholderName "NAME" and expiry "2512". A missing ? or ^ throws
                        // and ends in MAGERR.
                        track1 = swipeDat.substring(iB, iQ);
                        pan = swipeDat.substring(iB + 1, i);
                        int index1 = i + 1;
                        i = swipeDat.indexOf("^", index1);
                        // Name and expiry are taken only when at least four characters follow the
                        // second ^.
                        if (i > 0 && i < swipeDat.length() - 4)
                        {
                            cardholderName = swipeDat.substring(index1, i);
                            int index2 = i + 1;
                            expiry = swipeDat.substring(index2, index2 + 4);
                        }
                    }
                    // The track 2 search starts at the end of track 1, so a ; inside track 1 is
                    // passed over, and a ; that begins ;99 is left for track 3.
                    iB = swipeDat.indexOf(";", iQ);
                    int iF = swipeDat.indexOf(";99");
                    if ((iB >= 0) && (iB != iF))
                    {
                        iQ = swipeDat.indexOf("?", iB);
                        track2 = swipeDat.substring(iB + 1, iQ);
                        // When no track 1 gave a PAN, it falls back to the text between the track
                        // 2 ; and the first =.
                        if (pan.equals(""))
                        {
                            pan = swipeDat.substring(iB + 1, swipeDat.indexOf("="));
                        }
                    }
                    if (iF >= 0)
                    {
                        iQ = swipeDat.lastIndexOf("?");
                        track3 = swipeDat.substring(iF + 1, iQ);
                    }
                    // Values from track 2 replace any expiry from track 1. For "1234=2512101",
                    // expiry is "2512" and service code is "101".
                    if (!track2.equals("") && track2 != null)
                    {
                        if (track2.contains("="))
                        {
                            int iE = track2.indexOf("=");
                            expiry = track2.substring(iE + 1, iE + 5);
                            serviceCode = track2.substring(iE + 5, iE + 8);
                        }
                    }
                }
                else
                {
                    return;
                }
                // Reached only after one of the three parsing branches. The early returns for
                // unknown formats skip it.
                checkIccChip();
            }
            else
            {
                // null input clears the fields and reports MAGERR.
                clearCardData();
                onCardDetected(CardDetected.MAGERR);
            }
        }
        catch (Exception exp)
        {
            clearCardData();
            onCardDetected(CardDetected.MAGERR);
        }
    }

    /**
     * notify connection established
     */
    private void notifyConnected()
    {
        // Returns early when already connected, so a repeated connect notifies listeners only
        // once.
        if (isConnected())
        {
            return;
        }
        setConnected(true);
        for (SwipeListener l : listeners)
        {
            l.onSwipeEvent(new SwipeEvent(MposHandler.this, SwipeEvent.TYPE_CONNECTED,
                    "Device is connected!"));
        }
    }

    /**
     * check if it's icc chip card
     */
    private void checkIccChip()
    {
        // Example: service code 201 raises ICCHIP, while 101 or an empty code raises nothing.
        if ((serviceCode.startsWith("2") || serviceCode.startsWith("6")))
        {
            onCardDetected(CardDetected.ICCHIP);
        }
    }

    private void clearCardData()
    {
        this.cardholderName = "";
        track1 = "";
        track2 = "";
        track3 = "";
        pan = "";
        expiry = "";
        serviceCode = "";
        serialNo = "";
    }

    @Override
    public void onCardDetected(CardDetected stat)
    {
        // Forwards to each listener's onCardDetected2. parseCardData uses it for ICCHIP and
        // MAGERR.
        for(SwipeListener listener : listeners){
            listener.onCardDetected2(stat);
        }
    }

    @Override
    public void notifyData(String data)
    {

        // The reset check and storeValue run before the connected check, so every string becomes
        // the stored answer, even while listeners are not told.
        if (data.equals(resetCode))
        {
            setPolling(true);
        }
        storeValue(data);
        if (!isConnected())
        {
            return;
        }
        // The checks run in order and only the first match fires. A string equal to insertedCode
        // that also ends with exitCode raises only INSERTED, and a null exact-match code never
        // matches, since equals(null) is false.
        if (data.equals(insertedCode))
        {
            for (SwipeListener l : listeners)
            {
                l.onCardDetected2(CardDetected.INSERTED);
            }
        }
        else if (data.equals(removedCode))
        {
            // When isRunning reports true, cancel is called before listeners hear REMOVED.
            if (isRunning())
            {
                cancel();
            }
            for (SwipeListener l : listeners)
            {
                l.onCardDetected2(CardDetected.REMOVED);
            }
        }
        else if (data.equals(swipedCode))
        {
            for (SwipeListener l : listeners)
            {
                l.onCardDetected2(CardDetected.SWIPED);
            }
        }
        else if (exitCode != null && data.endsWith(exitCode))
        {
            // EXIT also sets wakeRequested before the listeners are told.
            setPolling(true);
            for (SwipeListener l : listeners)
            {
                l.onPrintStatus(PrintStatus.EXIT);
            }

        }
        else if (imagesCode != null && data.endsWith(imagesCode) && !isPrinting())
        {
            // IMAGES is reported only while isPrinting is false.
            for (SwipeListener l : listeners)
            {
                l.onPrintStatus(PrintStatus.IMAGES);
            }

        }
        else if (data.equals(lackPaperCode))
        {
            for (SwipeListener l : listeners)
            {
                l.onPrintStatus(PrintStatus.LACK_PAPER);
            }
        }
        else
        {
            // Without rawMode, a trailing emvOkCode or emvErrCode gives an EMV status, and
            // anything else reaches listeners unchanged as a TYPE_DATA event through onSwipeError.
            if (!rawMode)
            {
                if (emvOkCode != null && data.endsWith(emvOkCode))
                {
                    for (SwipeListener l : listeners)
                    {
                        l.onEmvStatus(EmvStatus.OK);
                    }
                }
                else if (emvErrCode != null && data.endsWith(emvErrCode))
                {
                    for (SwipeListener l : listeners)
                    {
                        l.onEmvStatus(EmvStatus.ERR);
                    }
                }
                else
                {
                    for (SwipeListener l : listeners)
                    {
                        l.onSwipeError(new SwipeEvent(MposHandler.this, SwipeEvent.TYPE_DATA, data));
                    }

                }

            }
            else
            {
                // In rawMode the string is parsed into the card fields instead of being passed on.
                parseCardData(data);
            }
        }
    }

    @Override
    public void setPolling(boolean sched)
    {
        // Only records the flag. notifyData sets it on resetCode and exitCode.
        this.wakeRequested = sched;
    }

    @Override
    public boolean isReady()
    {
        // Returns aborted, so true makes send skip framing.
        return aborted;
    }

    @Override
    public void send(final String cmd)
    {
        // Writes nothing unless connected and a writer exists. Example: "0A 0B" becomes "0A0B", 2
        // bytes, giving 02 0002 0A0B with checksum 00^02^0A^0B = 03, so "0200020A0B03" is written.
        String clean;
        if (isConnected())
        {
            if (writer != null)
            {
                if (!isReady())
                {
                    clean = cmd.replaceAll(" ", "");
                    int length = clean.length();
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("02");
                    // The length counts bytes, high byte first: 600 hex characters are 300 bytes,
                    // giving 01 and 2C.
                    byte lenHigh = (byte) ((length / 2) / 256);
                    byte lenLow = (byte) ((length / 2) % 256);

                    String str = StringUtils.bytesToHexString(new byte[]{lenHigh})
                            + StringUtils.bytesToHexString(new byte[]{lenLow}) + clean;
                    buffer.append(str);

                    // XOR checksum over the length bytes and the payload
                    int isum = 0;
                    // The loop covers the four length characters and the payload, so the leading
                    // 02 is left out of the checksum.
                    for (int i = 0; i < (length + 4); i += 2)
                    {
                        if (i == 0)
                        {
                            isum = Integer.parseInt(str.substring(i, i + 2), 16);
                        }
                        else
                        {
                            isum = isum ^ Integer.parseInt(str.substring(i, i + 2), 16);
                        }
                    }
                    // Pads the checksum to two hex digits, e.g. 3 becomes "03".
                    if (Integer.toHexString(isum).length() != 1)
                    {
                        writer.writeCommand(buffer.toString() + Integer.toHexString(isum));
                    }
                    else
                    {
                        writer.writeCommand(buffer.toString() + "0" + Integer.toHexString(isum));
                    }
                    return;
                }
                // When isReady is true, the command goes out as given, minus spaces.
                clean = cmd.replaceAll(" ", "");
                writer.writeCommand(clean);
            }
        }
    }

    public void setConnected(boolean conn)
    {
        // Only sets the flag. Unlike notifyConnected, it tells no listener.
        this.connected = conn;
    }

    @Override
    public boolean isCardPresent()
    {
        // Returns the logging flag, not whether a card is present.
        return logging;
    }

    /**
     * Returns null if another transmit is active, the link drops, or aborted is set. Otherwise it
     * returns the stored answer, or null after retryCount+1 timed-out attempts.
     */
    @Override
    public String transmit(String cmd)
    {
        // A call made while another is waiting gets null at once rather than queueing.
        if (inCommand)
        {
            return null;
        }

        inCommand = true;
        // Example: retryCount 2 allows three sends.
        int attempts = this.retryCount;
        attempts++;

        while (attempts > 0)
        {
            if (!isConnected())
            {
                inCommand = false;
                return null;
            }
            try
            {
                // The 10 ms pause runs before each attempt. An interrupt here is ignored and the
                // attempt goes on.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
            }
            // clear stored response
            storeValue(null);

            // rawMode is decided per send, so only an answer to "0204" is routed to parseCardData.
            if (cmd.equals("0204"))
            {
                rawMode = true;
            }
            else
            {
                rawMode = false;
            }
            // do send command
            send(cmd);

            // aborted is read after sending, so the command is still written but no answer is
            // awaited.
            if (aborted)
            {
                inCommand = false;
                return null;
            }
            int totalWait = 0;
            // Polls every pollInterval ms for up to timeoutSeconds seconds, e.g. 50 ms and 5 s
            // give at most 100 polls per attempt.
            while ((isConnected()) && (loadValue() == null) && (totalWait < (this.timeoutSeconds * 1000)))
            {
                try
                {
                    Thread.sleep(this.pollInterval);
                }
                catch (InterruptedException e)
                {
                    // An interrupt during polling restores the thread's interrupt flag and gives
                    // up without further attempts.
                    Thread.currentThread().interrupt();
                    inCommand = false;
                    return null;
                }
                totalWait += this.pollInterval;
            }
            // An answer stops the retries. Otherwise the next attempt clears the stored answer and
            // sends the same command again.
            if (loadValue() != null)
            {
                break;
            }
            attempts--;
        }

        inCommand = false;
        // Read once more after the loop, so an answer stored after the last poll is still
        // returned.
        return loadValue();
    }

    @Override
    public boolean isConnected()
    {
        return this.connected;
    }

    /**
     * Keeps the latest answer; null removes it, which loadValue reads as no answer.
     */
    public void storeValue(String data)
    {
        // Written by notifyData for every incoming string and cleared by transmit before each
        // send.
        lastResponse = data;
    }

    public boolean isPrinting()
    {
        // While this is true, notifyData holds back IMAGES events.
        return printing;
    }

    public String loadValue()
    {
        // Polled by transmit. null means no answer has arrived since the last clear.
        return lastResponse;
    }
}
