/*
 * Frames and sends hex commands to a card reader, then turns each incoming payload into listener
 * events and parsed card fields. send wraps a command in a length-prefixed frame with an XOR
 * checksum and passes it to the SerialWriter, and transmit repeats send while waiting for
 * notifyData to store a reply in lastResponse. notifyData, which SerialReader calls with each
 * frame payload, reports one matching event to the listeners and then always hands the payload to
 * parseCardData. parseCardData fills the card fields from one of three layouts and, through
 * finishExchange, may report a chip card.
 */
package com.symevan.bluetooth.spp;

import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.emv.EMVHandler;
import com.symevan.enums.CardDetected;
import com.symevan.enums.EmvStatus;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class SppHandler extends EMVHandler {

    public interface BluetoothSocketWrapper {
    }

    public static class NativeBluetoothSocket implements BluetoothSocketWrapper {
    }

    public class FallbackBluetoothSocket extends NativeBluetoothSocket {
    }

    public static class FallbackException extends Exception {
    }

    /**
     * The standard Bluetooth Serial Port Profile service UUID.
     */
    private static final java.util.UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static String plainState = "Mpos_Plain_state";
    public static String dukptState = "Mpos_dukpt_state";
    public static String bposState = "Mpos_BPos_state";
    public static String unionPayState = "Mpos_UnionPay_state";
    private static SppHandler instance = null;
    /**
     * Every event from notifyData, parseCardData and finishExchange goes to each listener in list
     * order.
     */
    private List<SwipeListener> listeners = new ArrayList<SwipeListener>();
    private SerialWriter writer;
    /**
     * Fields from sessionStartState to keyCancelState are compared with whole payloads in
     * notifyData, and a null value never matches.
     */
    private String sessionStartState;
    private String insertedState;
    private String removedState;
    private String swipedState;
    private String keyEnterState;
    private String keyCancelState;
    /**
     * okSuffix and errSuffix are matched against payload endings and are skipped while null.
     */
    private String okSuffix;
    private String errSuffix;
    /**
     * Card fields are reset to empty strings at the start of every parse, so values from an
     * earlier card never survive a new payload.
     */
    private String cardholderName;
    private String track1;
    private String trackData;
    private String extraData;
    private String cardNumber;
    private String serviceCode;
    private String expiryDate;
    private String terminalId;
    /**
     * transmit makes retries + 1 attempts, and each attempt waits up to timeoutSeconds seconds.
     */
    private int retries;
    private int timeoutSeconds;
    /**
     * Volatile so that a reply stored by notifyData, which SerialReader's run loop calls, is
     * visible to the wait loop in transmit running on another thread.
     */
    private volatile String lastResponse;
    private boolean connected;
    /**
     * isReady returns aborted; when it is true, send writes commands unframed and transmit returns
     * null right after sending.
     */
    private boolean aborted;
    private boolean active;
    /**
     * isCardPresent returns debugEnabled, and SerialReader uses it to decide whether to log each
     * payload.
     */
    private boolean debugEnabled;

    /**
     * Payloads ending in 4d414745 use fixed offsets, payloads ending in 4d414752 carry their own
     * field lengths, and other payloads whose first byte is 02, 03, 06 or 07 are decoded to text
     * and read as track data. The first two hex characters give the card type, and any other type
     * stops the parse with no event. Only a parse that reaches its end calls finishExchange.
     */
    private void parseCardData(String strData) {
        this.resetCardData();
        // Any index or number-format error is swallowed, so fields set before the error stay set
        // and no listener is told.
        try {
            String typeCard = "";
            // A null payload clears the fields and reports MAGERR to every listener.
            if (strData == null) {
                this.resetCardData();
                for (SwipeListener l : this.listeners) {
                    l.onCardDetected2(CardDetected.MAGERR);
                }
                return;
            } else if (strData.endsWith("4d414745")) {
                // Offsets count hex characters, two per byte: type 0-2, terminalId 2-18, trackData
                // 18-66, then for types 06 and 07 extraData 66-178 and a one-byte card-number
                // length. With a length of 16 at 178, the card number is 180-212 and the service
                // code 212-218; one byte is then skipped and the expiry is 220-228, and each of
                // these is decoded from hex to text.
                typeCard = strData.substring(0, 2);
                this.terminalId = strData.substring(2, 18);
                this.trackData = strData.substring(18, 66);
                if (typeCard.equals("06") || typeCard.equals("07")) {
                    this.extraData = strData.substring(66, 178);
                    int lengthCardNo = Integer.parseInt(strData.substring(178, 180), 16);
                    this.cardNumber = StringUtils.hexToString(strData.substring(180, 180 + lengthCardNo * 2));
                    this.serviceCode = StringUtils.hexToString(strData.substring(180 + lengthCardNo * 2, 180 + lengthCardNo * 2 + 6));
                    this.expiryDate = StringUtils.hexToString(strData.substring(180 + lengthCardNo * 2 + 6 + 2, 180 + lengthCardNo * 2 + 6 + 2 + 8));
                } else if (typeCard.equals("03") || typeCard.equals("02")) {
                    // Types 02 and 03 have no extraData, so the card-number length sits at 66-68,
                    // and a length of 16 gives card number 68-100, service code 100-106 and expiry
                    // 108-116.
                    int lengthCardNo = Integer.parseInt(strData.substring(66, 68), 16);
                    this.cardNumber = StringUtils.hexToString(strData.substring(68, 68 + lengthCardNo * 2));
                    this.serviceCode = StringUtils.hexToString(strData.substring(68 + lengthCardNo * 2, 68 + lengthCardNo * 2 + 6));
                    this.expiryDate = StringUtils.hexToString(strData.substring(68 + lengthCardNo * 2 + 6 + 2, 68 + lengthCardNo * 2 + 6 + 2 + 8));
                } else {
                    return;
                }
                finishExchange();
                return;
            } else if (strData.endsWith("4d414752")) {
                typeCard = strData.substring(0, 2);
                if (typeCard.equals("06") || typeCard.equals("07")) {
                    // dataLength counts hex characters, not bytes. When it is odd, one padding
                    // character follows the field and every later offset shifts by one: 0x25 = 37
                    // puts trackData at 4-41, skips character 41 and reads cDataLen at 42-44.
                    int dataLength = Integer.parseInt(strData.substring(2, 4), 16);
                    this.trackData = strData.substring(4, 4 + dataLength);
                    if (dataLength % 2 == 0) {
                        int cDataLen = Integer.parseInt(strData.substring(4 + dataLength, 4 + dataLength + 2), 16);
                        this.extraData = strData.substring(4 + dataLength + 2, 4 + dataLength + 2 + cDataLen);
                        // cDataLen follows the same rule, so an odd extraData length adds one more
                        // padding character before the card-number length.
                        if (cDataLen % 2 == 0) {
                            int lengthCardNo = Integer.parseInt(strData.substring(4 + dataLength + 2 + cDataLen, 4 + dataLength + 2 + cDataLen + 2), 16);
                            cardNumber = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + cDataLen + 2, 4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2));
                            serviceCode = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2, 4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 6));
                            expiryDate = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 6 + 2, 4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 6 + 2 + 8));
                        } else {
                            // Even dataLength but odd cDataLen, so offsets after extraData shift
                            // by one character.
                            int lengthCardNo = Integer.parseInt(strData.substring(4 + dataLength + 2 + cDataLen + 1, 4 + dataLength + 2 + cDataLen + 2 + 1), 16);
                            cardNumber = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + cDataLen + 2 + 1, 4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 1));
                            serviceCode = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 1, 4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 1 + 6));
                            expiryDate = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 1 + 6 + 2, 4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 1 + 6 + 2 + 8));
                        }
                    } else {
                        // Odd dataLength, so every field after trackData carries the one-character
                        // shift.
                        int cDataLen = Integer.parseInt(strData.substring(4 + dataLength + 1, 4 + dataLength + 2 + 1), 16);
                        this.extraData = strData.substring(4 + dataLength + 2 + 1, 4 + dataLength + 2 + cDataLen + 1);
                        if (cDataLen % 2 == 0) {
                            int lengthCardNo = Integer.parseInt(strData.substring(4 + dataLength + 2 + cDataLen + 1, 4 + dataLength + 2 + cDataLen + 2 + 1), 16);
                            cardNumber = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + cDataLen + 2 + 1, 4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 1));
                            serviceCode = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 1, 4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 1 + 6));
                            expiryDate = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 1 + 6 + 2, 4 + dataLength + 2 + cDataLen + 2 + lengthCardNo * 2 + 1 + 6 + 2 + 8));
                        } else {
                            // Both lengths are odd, so offsets after extraData shift by two
                            // characters.
                            int lengthCardNo = Integer.parseInt(strData.substring(4 + dataLength + 2 + cDataLen + 2, 4 + dataLength + 2 + cDataLen + 2 + 2), 16);
                            cardNumber = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + cDataLen + 2 + 2, 4 + dataLength + 2 + cDataLen + 2 + 2 + lengthCardNo * 2));
                            serviceCode = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + cDataLen + 2 + 2 + lengthCardNo * 2, 4 + dataLength + 2 + cDataLen + 2 + 2 + lengthCardNo * 2 + 6));
                            expiryDate = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + cDataLen + 2 + 2 + lengthCardNo * 2 + 6 + 2, 4 + dataLength + 2 + cDataLen + 2 + 2 + lengthCardNo * 2 + 6 + 2 + 8));
                        }
                    }
                } else if (typeCard.equals("03") || typeCard.equals("02")) {
                    // Types 02 and 03 have no extraData; the card-number length follows trackData
                    // directly and shifts by one character when dataLength is odd.
                    int dataLength = Integer.parseInt(strData.substring(2, 4), 16);
                    this.trackData = strData.substring(4, 4 + dataLength);
                    if (dataLength % 2 == 0) {
                        int lengthCardNo = Integer.parseInt(strData.substring(4 + dataLength, 4 + dataLength + 2), 16);
                        cardNumber = StringUtils.hexToString(strData.substring(4 + dataLength + 2, 4 + dataLength + 2 + lengthCardNo * 2));
                        serviceCode = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + lengthCardNo * 2, 4 + dataLength + 2 + lengthCardNo * 2 + 6));
                        expiryDate = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + lengthCardNo * 2 + 6 + 2, 4 + dataLength + 2 + lengthCardNo * 2 + 6 + 2 + 8));
                    } else {
                        int lengthCardNo = Integer.parseInt(strData.substring(4 + dataLength + 1, 4 + dataLength + 2 + 1), 16);
                        cardNumber = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + 1, 4 + dataLength + 2 + lengthCardNo * 2 + 1));
                        serviceCode = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + lengthCardNo * 2 + 1, 4 + dataLength + 2 + lengthCardNo * 2 + 6 + 1));
                        expiryDate = StringUtils.hexToString(strData.substring(4 + dataLength + 2 + lengthCardNo * 2 + 6 + 2 + 1, 4 + dataLength + 2 + lengthCardNo * 2 + 6 + 2 + 8 + 1));
                    }
                } else {
                    return;
                }
                finishExchange();
                return;
            } else {
                // The payload is converted from hex to text here, so the indexes below count
                // characters of that text.
                if (strData.startsWith("03") || strData.startsWith("02") || strData.startsWith("06") || strData.startsWith("07")) {
                    if (strData.endsWith("4d414745") || strData.endsWith("4d414752")) return;
                    strData = StringUtils.hexToString(strData);
                    // Track 1 starts at 'B' and ends at the first '?', and the card number runs
                    // from after 'B' to the first '^'. When a second '^' has at least four
                    // characters after it, the name lies between the two '^' and the expiry is the
                    // four characters that follow.
                    int startPosi = strData.indexOf("B");
                    // separateIndex stays 0 when there is no 'B', so the track 2 search starts at
                    // the beginning of the text.
                    int separateIndex = 0;
                    if (startPosi >= 0) {
                        separateIndex = strData.indexOf("?");
                        int nameIndex = strData.indexOf("^");
                        this.track1 = strData.substring(startPosi, separateIndex);
                        this.cardNumber = strData.substring(startPosi + 1, nameIndex);
                        int validDateIndex = strData.indexOf("^", nameIndex + 1);
                        if ((validDateIndex > 0) && (validDateIndex < strData.length() - 4)) {
                            this.cardholderName = strData.substring(nameIndex + 1, validDateIndex);
                            this.expiryDate = strData.substring(validDateIndex + 1, validDateIndex + 1 + 4);
                        }
                    }
                    // Track 2 starts at the first ';' at or after the end of track 1, unless that
                    // ';' begins ';99', and runs to the next '?'. When track 1 gave no card
                    // number, the card number is the text before the first '=' in the whole
                    // string.
                    int startData2Index = strData.indexOf(";", separateIndex);
                    int separateIndex99 = strData.indexOf(";99");
                    if ((startData2Index >= 0) && (startData2Index != separateIndex99)) {
                        this.trackData = strData.substring(startData2Index + 1, strData.indexOf("?", startData2Index));
                        if (this.cardNumber.equals(""))
                            this.cardNumber = strData.substring(startData2Index + 1, strData.indexOf("="));
                    }
                    int startData99Index = strData.indexOf(";99");
                    // Extra data runs up to the last '?'.
                    if (startData99Index >= 0) this.extraData = strData.substring(startData99Index + 1, strData.lastIndexOf("?"));
                    // Without an '=' in trackData the expiry becomes null and no chip event is
                    // raised. Otherwise '1234=2901201' gives expiry 2901 (the four characters
                    // after '=') and service code 201 (the next three).
                    if (this.trackData.equals("") || this.trackData == null || !this.trackData.contains("=")) {
                        this.expiryDate = null;
                        return;
                    }
                    else {
                        int index2 = this.trackData.indexOf("=");
                        this.expiryDate = this.trackData.substring(index2 + 1, index2 + 1 + 4);
                        this.serviceCode = this.trackData.substring(index2 + 1 + 4, index2 + 1 + 4 + 3);
                    }
                    finishExchange();
                    return;
                } else {
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reports ICCHIP only when the service code begins with 2 or 6, the leading service-code
     * digits that flag a chip card; an empty code never matches.
     */
    private void finishExchange() {
        if(!(serviceCode.startsWith("2")||serviceCode.startsWith("6"))){return;}

        for (SwipeListener l : this.listeners) {
            l.onCardDetected2(CardDetected.ICCHIP);
        }
    }

    /**
     * Called at the start of every parse, so a payload that fits no layout leaves all card fields
     * empty.
     */
    private void resetCardData() {
        this.cardholderName = "";
        this.track1 = "";
        this.trackData = "";
        this.extraData = "";
        this.cardNumber = "";
        this.expiryDate = "";
        this.serviceCode = "";
        this.terminalId = "";
    }

    /**
     * Handles one frame payload from SerialReader. lastResponse is stored before any listener
     * runs, so a waiting transmit sees it. Inserted, removed and swiped are checked first, then
     * the ok and error suffixes, then key enter and cancel, so a payload equal to keyEnterState
     * that also ends in okSuffix is reported as OK.
     */
    @Override
    public void notifyData(String strData)
    {
        if (strData.equals(sessionStartState)) {
            this.setPolling(true);
        }
        this.lastResponse = strData;
        if (strData.equals(insertedState)) {
            for (SwipeListener l : this.listeners) {
                l.onCardDetected2(CardDetected.INSERTED);
            }
        } else if (strData.equals(removedState)) {
            for (SwipeListener l : this.listeners) {
                l.onCardDetected2(CardDetected.REMOVED);
            }
        } else if (strData.equals(swipedState)) {
            for (SwipeListener l : this.listeners) {
                l.onCardDetected2(CardDetected.SWIPED);
            }
        } else if (okSuffix != null && strData.endsWith(okSuffix)) {
            for (SwipeListener l : this.listeners) {
                l.onEmvStatus(EmvStatus.OK);
            }
        } else if (errSuffix != null && strData.endsWith(errSuffix)) {
            for (SwipeListener l : this.listeners) {
                l.onEmvStatus(EmvStatus.ERR);
            }
        } else if (strData.equals(keyEnterState)) {
            for (SwipeListener l : this.listeners) {
                l.onCardDetected2(CardDetected.KEYENTER);
            }
        } else if (strData.equals(keyCancelState)) {
            for (SwipeListener l : this.listeners) {
                l.onCardDetected2(CardDetected.KEYCANCEL);
            }
        } else {
            for (SwipeListener l : this.listeners) {
                l.onSwipeError(new SwipeEvent(this, SwipeEvent.TYPE_DATA, strData));
            }
        }

        // Every payload is parsed, state payloads too, so each one clears the previous card
        // fields.
        this.parseCardData(strData);
    }

    /**
     * Only sets the active flag; notifyData turns it on when the session-start payload arrives.
     */
    @Override
    public void setPolling(boolean isPolling)
    {
        if (isPolling)  this.active = true;
        else  this.active = false;
    }

    @Override
    public boolean isReady()
    {
    	return this.aborted;
    }

    /**
     * Drops the command with no signal when not connected or when no writer is set. The frame has
     * the same layout SerialReader reads: a header byte, two length bytes, the payload and one
     * checksum byte, length + 4 bytes in all.
     */
    @Override
    public void send(String cmdStr)
    {
    	String command = null;
        if (this.isConnected())
        {
            if (this.writer != null)
            {
                if (!this.isReady())
                {
                    // frame: "02", two-byte payload length, payload, XOR checksum over length and payload
                    command = cmdStr.replaceAll(" ", "");
                    // Spaces are removed first, so length counts hex characters and is halved for
                    // the byte count; a count above 65535 bytes wraps in the two length bytes.
                    int length = command.length();
                    StringBuffer rlt = new StringBuffer();
                    StringBuffer lrc = new StringBuffer();
                    rlt.append("02");
                    lrc.append(StringUtils.bytesToHexString(new byte[] { (byte) (length / 2 / 256) })).
                    append(StringUtils.bytesToHexString(new byte[] { (byte) (length / 2 % 256) }));
                    lrc.append(command);
                    rlt.append(lrc.toString());
                    // calLength covers the four length characters plus the command, all of lrc,
                    // XORed one byte at a time. For 'A0 01': the command is A001, the length bytes
                    // are 0002, and 0x00^0x02^0xA0^0x01 = 0xA3, so the frame written is
                    // 020002A001a3.
                    int calLength = length + 4;
                    int lrcValue = 0;
                    for (int i = 0; i < calLength; i += 2) 
                    {
                        if (i == 0)  lrcValue = Integer.parseInt(lrc.substring(i, i + 2), 16);
                        else  lrcValue ^= Integer.parseInt(lrc.substring(i, i + 2), 16);
                    }
                    // toHexString drops leading zeros, so a checksum such as 0x5 is padded to 05.
                    if (Integer.toHexString(lrcValue).length() != 1)
                    {
                    	this.writer.writeCommand(rlt.toString() + Integer.toHexString(lrcValue));
                    }
                    else
                    {
                    	this.writer.writeCommand(rlt.toString() + "0" + Integer.toHexString(lrcValue));
                    }
                }
                else
                {
                	// With aborted set, the command goes out unframed, with only its spaces
                	// removed.
                	this.writer.writeCommand(cmdStr.replaceAll(" ", ""));
                }
            }
        }
    }

    @Override
    public boolean isCardPresent()
    {
    	return this.debugEnabled;
    }

    @Override
    public boolean isConnected()
    {
    	return this.connected;
    }

    @Override
    public String transmit(String cmdStr)
    {
        // Makes retries + 1 attempts. Each one clears the last reply, sends, then checks every 100
        // ms until a reply arrives or timeoutSeconds seconds pass; 5 seconds allows 50 checks.
        for (int i = this.retries + 1; i > 0; i--)
        {
            int j = 0;
            // A disconnect at the start of any attempt ends the call with null.
            if (!this.isConnected())
            {
                return null;
            }
            try
            {
                // An interrupt during this 50 ms pause is ignored, unlike one in the wait loop
                // below.
                Thread.sleep(50L);
            }
            catch (InterruptedException ignored)
            {
            }
            // Cleared before sending so that a reply to an earlier command is not returned for
            // this one.
            this.lastResponse = null;
            this.send(cmdStr);
            if (this.aborted)
            {
                return null;
            }
            // j counts milliseconds; with timeoutSeconds 0 the loop never runs, so only a reply
            // already stored is taken.
            while ((this.lastResponse == null) && (j < this.timeoutSeconds * 1000))
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is restored so that callers can still see it.
                    Thread.currentThread().interrupt();
                    return null;
                }
                j += 100;
            }
            if (this.lastResponse != null) {
                return this.lastResponse;
            }
        }
        // When retries is below zero no attempt is made and the previous lastResponse is returned
        // unchanged; otherwise this is null unless a reply landed after the last check.
        return this.lastResponse;
    }
}
