/*
 * Runs a card write session between a Calypso card and a SAM web service. An open-transaction call
 * gathers the raw card objects kept in LoyaltyApplication, sends them as hex to the service, and
 * stores the reply in the shared LoyaltyApplication.lastResponse and the extra code. A write call,
 * made afterwards, reads that stored reply row by row, sends each APDU to the card and returns the
 * card's last answer to the service through runTransaction. Each new reply starts the next round,
 * until the service sends channel id -1 or the final command's answer ends in 9000. The three
 * write overloads differ only in how commands reach the card: an NFC Tag through IsoDep, a
 * Settings object, or a plain Object.
 */
package com.zenvovel.calypso;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.symevan.Settings;
import com.zenvovel.calypso.SamWebService.SoapResult;
import com.zenvovel.calypso.XmlRowParser.Row;
import com.zenvovel.calypso.rav_kav_objects.RavKavCardNumber;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;
import com.zenvovel.calypso.rav_kav_objects.RavKavRawBytes;

import java.io.IOException;
import java.util.ArrayList;

import org.kobjects.base64.Base64;

/**
 * Writer for Calypso cards.
 */
public class RavKavWriter extends RavKavCard {
    /**
     * Used as the tag for some log lines; others use the literal "RavKavWriter".
     */
    private static final String LOG_TAG = "LoyaltyCardReader";

    /**
     * Holds the row currently being handled, so after a write call it keeps the last row read from
     * the web service reply.
     */
    public Row parsedResult;

    /**
     * Returns true only when the service call succeeded, row 1 of its reply parsed, and that row's
     * inApduPtr is not "0001". Any other outcome logs an error and returns false. The reply is
     * stored in LoyaltyApplication.lastResponse in every case, so a later write call picks up even
     * a failed reply.
     */
    private boolean openTransactionCall(String userKey, String deviceSerialForUserKey, int optionType) {
        // An empty serial is sent as "-1". A null serial throws here, because equals is called on
        // it.
        if (deviceSerialForUserKey.equals(""))
            deviceSerialForUserKey = "-1";

        SamWebService service = new SamWebService(userKey);

        // send open transaction
        ArrayList<RavKavObject> objects = LoyaltyApplication.getCardObjects();
        // The card objects must have been stored in LoyaltyApplication by an earlier read,
        // otherwise nothing is sent.
        if (null == objects)
            return false;

        long cardNumber = RavKavCardNumber.getCardNumber();

        // Only RavKavRawBytes entries are sent; other card object types in the list are skipped.
        ArrayList<RavKavRawBytes> rawBytes = new ArrayList<RavKavRawBytes>();
        for (RavKavObject obj : objects)
            if (obj instanceof RavKavRawBytes)
                rawBytes.add((RavKavRawBytes) obj);

        // The hex strings are joined with no separator, in list order, into one payload.
        StringBuilder objsHex = new StringBuilder();
        for (RavKavRawBytes b : rawBytes)
            objsHex.append(CalypsoTransport.bytesToHex(b.getBytes().toByteArray()));

        // The first argument 1 and the -1 after the serial are passed as fixed values; optionType
        // comes from the public wrapper that was called.
        LoyaltyApplication.lastResponse = service.openTransaction(1, optionType, deviceSerialForUserKey, -1,
                cardNumber, objsHex.toString(), LoyaltyApplication.getVersion());

        XmlRowParser parser = new XmlRowParser();
        // Row 1 is parsed before the success flag is checked, so it is read even from a failed
        // reply.
        Row row = parser.findRow(LoyaltyApplication.lastResponse.response, 1);

        // The channel id of row 1 is kept as the extra code that a write call later adds to 9000.
        // For example, channel id 3 gives a result of 9003.
        if (row != null)
            LoyaltyApplication.setExtraCode(row.channelId);

        String errorMsg = null;
        if (!LoyaltyApplication.lastResponse.success)
            errorMsg = "failed to send open transaction";
        else if (row != null) {
            // In this reply, the inApduPtr value "0001" marks an incompatible card. Any other
            // value counts as success.
            if ("0001".equals(row.inApduPtr))
                errorMsg = "incompatible token";
            else
                return true;
        } else
            errorMsg = "parsedResult is null";

        logErrorMsg(errorMsg);
        return false;
    }

    /**
     * The default open uses option type 5.
     */
    public boolean openTransaction(String userKey, String deviceSerialForUserKey) {
        return openTransactionCall(userKey, deviceSerialForUserKey, 5);
    }

    public boolean openTransaction(String userKey, String deviceSerialForUserKey, int optionType) {
        return openTransactionCall(userKey, deviceSerialForUserKey, optionType);
    }

    /**
     * Contract cancellation uses option type 9. Apart from that it is the same call as the other
     * opens.
     */
    public boolean openTransactionContractCancellation(String userKey,
                                                       String deviceSerialForUserKey) {
        return openTransactionCall(userKey, deviceSerialForUserKey, 9);
    }

    /**
     * Personalization uses option type 13.
     */
    public boolean openTransactionPersonalization(String userKey, String deviceSerialForUserKey) {
        return openTransactionCall(userKey, deviceSerialForUserKey, 13);
    }

    /**
     * Must follow a successful openTransaction, since it reads LoyaltyApplication.lastResponse
     * instead of taking a reply as an argument. Returns 9000 plus the extra code on completion, or
     * the integer the service sends with channel id -1. It returns -2 if that value is not
     * numeric, -3 when there is no usable reply or no IsoDep, and -8 when an IOException hits a
     * command starting with 948e000004.
     */
    public int writeUsingWebService(Handler handler, String userKey, Tag t) {
        SamWebService service = new SamWebService(userKey);

        long cardNumber = RavKavCardNumber.getCardNumber();

        // A one-element array lets the local thread class below increment the counter, because
        // captured locals must be effectively final. The count starts at 1, so the first handler
        // message carries 1 and the first runTransaction sends 2.
        final int[] NUM_COMMANDS = new int[] { 1 };
        resultsString = new StringBuffer();

        // The reply is replaced after each successful runTransaction, and each outer round then
        // restarts from row 1 of the new reply.
        SoapResult wsResponse = LoyaltyApplication.lastResponse;

        String errorMsg;
        if (wsResponse == null)
            errorMsg = "wsResponse is null";
        else if (!wsResponse.success)
            errorMsg = "failed to send open transaction";
        else {
            Log.i(LOG_TAG, "open transaction succeeded");
            logDebugMsg("open transaction succeeded");

            // The buffer is reset before every command, so once the inner loop ends it holds only
            // the answer to the last command sent.
            GrowableByteBuffer byteBuffer = new GrowableByteBuffer(256);

            IsoDep isoDep = IsoDep.get(t);
            if (isoDep == null) {
                return -3;
            }

            int extraCode;
            // The timeout is in milliseconds, so each card exchange may take up to 10 seconds.
            isoDep.setTimeout(10000);

            parsedResult = null;

            boolean continueForApdu = true;
            boolean success = true;
            int rc = -3;

            // Each round handles one service reply: either it finishes on channel id -1, or it
            // sends every command row to the card and reports the last answer.
            while (continueForApdu) {
                try {
                    // parse server web response for apdu command for card
                    XmlRowParser parser = new XmlRowParser();
                    parsedResult = parser.findRow(wsResponse.response, 1);

                    Log.d("RavKavWriter", "parseResult: " + parsedResult.toString());

                    // -1 indicates no more apdu commands for the card
                    if (-1 == parsedResult.channelId) {
                        logDebugMsg("web service sent channel id -1, we're done");

                        Log.i("RavKavWriter", "webServiceResult:" + rc);
                        try {
                            // With channel id -1 the inApduPtr field carries a numeric status
                            // instead of an APDU, and that status becomes the return value.
                            rc = Integer.parseInt(parsedResult.inApduPtr);

                            // Only status 9000 gets the extra code added and clears the stored
                            // card objects. Any other number is returned unchanged.
                            if (rc == 9000) {
                                extraCode = LoyaltyApplication.getExtraCode();
                                rc += extraCode;

                                LoyaltyApplication.setCardObjects(null);
                            }
                        } catch (NumberFormatException e) {
                            return -2;
                        }

                        break;
                    }

                    int currentRow = 1;

                    // Rows are sent in order from row 1 until a row with channel id -2 or a failed
                    // exchange. The -2 row itself is not sent to the card.
                    while (success && parsedResult.channelId != -2) {
                        // send commands to card
                        Log.d(LOG_TAG, "send receive to card " + parsedResult.inApduPtr);

                        byteBuffer.reset();

                        logDebugMsg("writing to card " + (NUM_COMMANDS[0] + 1));
                        success = sendReceiveWriteCommand(isoDep, HexStringToByteArray(parsedResult.inApduPtr),
                                byteBuffer);

                        // next command
                        parser = new XmlRowParser();
                        // The reply string is parsed again from the start for each row number.
                        parsedResult = parser.findRow(wsResponse.response, ++currentRow);
                    }

                    Log.d("RavKavWriter", "parseResult: " + parsedResult.toString());

                    // At this point parsedResult is the -2 row that stopped the loop. Its
                    // inApduPtr decides whether the last answer is checked for 9000.
                    if (success) {
                        logDebugMsg(ByteArrayToHexString(byteBuffer.toByteArray()));
                        logDebugMsg("sending RunTransaction to WS");

                        // The encoded answer is built before branching because both the
                        // synchronous call and the background thread send it.
                        final String b64 = Base64.encode(byteBuffer.toByteArray());

                        String lastHexCommand = "";
                        // The card's answer is compared only when the stopping row carries a
                        // command starting with 948e000004. Otherwise lastHexCommand stays empty
                        // and the session goes on with another runTransaction. A stopping row, or
                        // its command, that is null ends the call with the current rc.
                        if (parsedResult != null && parsedResult.inApduPtr != null
                                && parsedResult.inApduPtr.startsWith("948e000004")) {
                            lastHexCommand = ByteArrayToHexString(byteBuffer.toByteArray());
                        } else if (parsedResult == null || parsedResult.inApduPtr == null)
                            return rc;

                        // Any answer not ending in 9000, including the empty string, sends the
                        // answer to the service and waits for the next reply.
                        if (!lastHexCommand.endsWith("9000")) {
                            // The handler gets the counter value before it is incremented, so the
                            // UI sees the number of the command that was just exchanged.
                            handler.sendMessage(handler.obtainMessage(NUM_COMMANDS[0]));

                            // send transaction to the web service
                            wsResponse = service.runTransaction(++NUM_COMMANDS[0], b64,
                                    byteBuffer.toByteArray().length, parsedResult.fDate, cardNumber);
                            // A failed runTransaction ends the loop, and the method returns the
                            // current rc, which is still -3 unless set earlier.
                            if (!wsResponse.success) {
                                logErrorMsg("failed to send sendRunTransaction");
                                isSuccess = false;
                                continueForApdu = false;
                            } else {
                                logDebugMsg("send RunTransaction success");
                            }
                        } else {
                            Log.d("RavKavWriter", "command: " + lastHexCommand);
                            handler.sendMessage(handler.obtainMessage(NUM_COMMANDS[0]));

                            // The row is copied into a final local because parsedResult is a field
                            // that can change after the thread starts.
                            final Row lastRow = parsedResult;

                            // send transaction to the web service
                            class TagRunTransactionThread extends Thread {
                                /**
                                 * Sends the final answer without waiting, and its reply is
                                 * ignored. The counter increment here runs on the new thread after
                                 * the method has returned.
                                 */
                                @Override
                                public void run() {
                                    service.runTransaction(++NUM_COMMANDS[0], b64,
                                            byteBuffer.toByteArray().length, lastRow.fDate,
                                            cardNumber);
                                }

                                ;
                            }
                            ;

                            // The thread is started and not joined, so the success result below is
                            // returned while the service call may still be running.
                            TagRunTransactionThread tRunThread = new TagRunTransactionThread();
                            tRunThread.start();

                            // Success is reported as soon as the card's final answer ends in 9000,
                            // without waiting for the service's own final status.
                            rc = 9000;
                            extraCode = LoyaltyApplication.getExtraCode();
                            rc += extraCode;

                            LoyaltyApplication.setCardObjects(null);

                            return rc;
                        }
                    } else {
                        logDebugMsg("no result from the card, bailing");
                        isSuccess = false;
                        continueForApdu = false;
                    }
                } catch (IOException e) {
                    logDebugMsg("exception " + e.getMessage());

                    // Only a failure on the command row starting with 948e000004 is reported as
                    // -8. Other I/O failures keep the rc set so far, -3 by default.
                    if (parsedResult != null
                            && parsedResult.inApduPtr.startsWith("948e000004")) {
                        rc = -8;
                    }

                    continueForApdu = false;
                }
            }

            logDebugMsg("finished ready for next card");

            // Reached when the service call fails, the card exchange fails, or an IOException
            // occurs. The return value is then rc as it stands.
            return rc;
        }

        logErrorMsg(errorMsg);

        return -3;
    }

    /**
     * Same session as the Tag overload, but commands go through Settings, and no exception is
     * caught here. The return codes match, except that -8 cannot occur because there is no catch.
     */
    public int writeUsingWebService(Handler handler, String userKey, Settings settings) {
        // Called once before anything else. A matching settings.c() runs before each return below.
        settings.a();
        SamWebService service = new SamWebService(userKey);

        long cardNumber = RavKavCardNumber.getCardNumber();

        final int[] NUM_COMMANDS = new int[] { 1 };
        resultsString = new StringBuffer();

        SoapResult wsResponse = LoyaltyApplication.lastResponse;

        String errorMsg;
        if (wsResponse == null)
            errorMsg = "wsResponse is null";
        else if (!wsResponse.success)
            errorMsg = "failed to send open transaction";
        else {
            Log.i(LOG_TAG, "open transaction succeeded");
            logDebugMsg("open transaction succeeded");

            GrowableByteBuffer byteBuffer = new GrowableByteBuffer(256);

            parsedResult = null;

            boolean continueForApdu = true;
            boolean success = true;

            int extraCode;
            int rc = -3;

            while (continueForApdu) {
                // parse server web response for apdu command for card
                XmlRowParser parser = new XmlRowParser();
                parsedResult = parser.findRow(wsResponse.response, 1);

                Log.d("RavKavWriter", "parseResult: " + parsedResult.toString());

                // -1 indicates no more apdu commands for the card
                if (-1 == parsedResult.channelId) {
                    logDebugMsg("web service sent channel id -1, we're done");

                    Log.i("RavKavWriter", "webServiceResult:" + rc);
                    try {
                        rc = Integer.parseInt(parsedResult.inApduPtr);

                        if (rc == 9000) {
                            extraCode = LoyaltyApplication.getExtraCode();
                            rc += extraCode;

                            LoyaltyApplication.setCardObjects(null);
                        }
                    } catch (NumberFormatException e) {
                        // Unlike the Tag overload, settings.c() runs here before the -2 result
                        // too.
                        settings.c();
                        return -2;
                    }

                    break;
                }

                int currentRow = 1;

                // Each command goes through sendReceiveWriteCommand with the Settings object in
                // place of an IsoDep. The answer lands in the same buffer.
                while (success && parsedResult.channelId != -2) {
                    // send commands to card
                    Log.d(LOG_TAG, "send receive to card " + parsedResult.inApduPtr);

                    byteBuffer.reset();

                    logDebugMsg("writing to card " + (NUM_COMMANDS[0] + 1));
                    success = sendReceiveWriteCommand(settings, HexStringToByteArray(parsedResult.inApduPtr),
                            byteBuffer);

                    // next command
                    parser = new XmlRowParser();
                    parsedResult = parser.findRow(wsResponse.response, ++currentRow);
                }

                Log.d("RavKavWriter", "parseResult: " + parsedResult.toString());

                if (success) {
                    logDebugMsg(ByteArrayToHexString(byteBuffer.toByteArray()));
                    logDebugMsg("sending RunTransaction to WS");

                    final String b64 = Base64.encode(byteBuffer.toByteArray());

                    String lastHexCommand = "";
                    // This overload has no null check on the stopping row before reading its
                    // command.
                    if (parsedResult.inApduPtr.startsWith("948e000004"))
                        lastHexCommand = ByteArrayToHexString(byteBuffer.toByteArray());

                    if (!lastHexCommand.endsWith("9000")) {
                        handler.sendMessage(handler.obtainMessage(NUM_COMMANDS[0]));

                        // send transaction to the web service
                        wsResponse = service.runTransaction(++NUM_COMMANDS[0], b64,
                                byteBuffer.toByteArray().length, parsedResult.fDate, cardNumber);
                        if (!wsResponse.success) {
                            logErrorMsg("failed to send sendRunTransaction");
                            isSuccess = false;
                            continueForApdu = false;
                        } else {
                            logDebugMsg("send RunTransaction success");
                        }
                    } else {
                        Log.d("RavKavWriter", "command: " + lastHexCommand);
                        handler.sendMessage(handler.obtainMessage(NUM_COMMANDS[0]));

                        final Row lastRow = parsedResult;

                        // send transaction to the web service
                        class SettingsRunTransactionThread extends Thread {
                            /**
                             * Sends the final answer in the background, as in the Tag overload.
                             * The result below does not depend on its reply.
                             */
                            @Override
                            public void run() {
                                service.runTransaction(++NUM_COMMANDS[0], b64,
                                        byteBuffer.toByteArray().length, lastRow.fDate,
                                        cardNumber);
                            }
                        }

                        SettingsRunTransactionThread tRunThread = new SettingsRunTransactionThread();
                        tRunThread.start();

                        rc = 9000;
                        extraCode = LoyaltyApplication.getExtraCode();
                        rc += extraCode;

                        LoyaltyApplication.setCardObjects(null);

                        // settings.c() runs before the early success return as well.
                        settings.c();
                        return rc;
                    }
                } else {
                    logDebugMsg("no result from the card, bailing");
                    isSuccess = false;
                    continueForApdu = false;
                }
            }

            logDebugMsg("finished ready for next card");

            // Covers exits after a failed card exchange or a failed runTransaction.
            settings.c();

            return rc;
        }

        logErrorMsg(errorMsg);

        settings.c();

        return -3;
    }

    /**
     * Same session as the Tag overload, passing the tag object straight to sendReceiveWriteCommand
     * and catching RemoteException instead of IOException.
     */
    public int writeUsingWebService(Handler handler, String userKey, Object tag) {
        SamWebService service = new SamWebService(userKey);

        long cardNumber = RavKavCardNumber.getCardNumber();

        final int[] NUM_COMMANDS = new int[] { 1 };
        resultsString = new StringBuffer();

        // A null tag returns -3 before the stored reply is read and before anything is logged.
        if (tag == null) {
            return -3;
        }

        SoapResult wsResponse = LoyaltyApplication.lastResponse;

        String errorMsg;
        if (wsResponse == null)
            errorMsg = "wsResponse is null";
        else if (!wsResponse.success)
            errorMsg = "failed to send open transaction";
        else {
            Log.i(LOG_TAG, "open transaction succeeded");
            logDebugMsg("open transaction succeeded");

            GrowableByteBuffer byteBuffer = new GrowableByteBuffer(256);

            int extraCode;
            parsedResult = null;

            boolean continueForApdu = true;
            boolean success = true;
            int rc = -3;

            while (continueForApdu) {
                try {
                    // parse server web response for apdu command for card
                    XmlRowParser parser = new XmlRowParser();
                    parsedResult = parser.findRow(wsResponse.response, 1);

                    Log.d("RavKavWriter", "parseResult: " + parsedResult.toString());

                    // -1 indicates no more apdu commands for the card
                    if (-1 == parsedResult.channelId) {
                        logDebugMsg("web service sent channel id -1, we're done");

                        Log.i("RavKavWriter", "webServiceResult:" + rc);
                        try {
                            rc = Integer.parseInt(parsedResult.inApduPtr);

                            if (rc == 9000) {
                                extraCode = LoyaltyApplication.getExtraCode();
                                rc += extraCode;

                                LoyaltyApplication.setCardObjects(null);
                            }
                        } catch (NumberFormatException e) {
                            return -2;
                        }

                        break;
                    }

                    int currentRow = 1;

                    while (success && parsedResult.channelId != -2) {
                        // send commands to card
                        Log.d(LOG_TAG, "send receive to card " + parsedResult.inApduPtr);

                        byteBuffer.reset();

                        logDebugMsg("writing to card " + (NUM_COMMANDS[0] + 1));
                        success = sendReceiveWriteCommand(tag, HexStringToByteArray(parsedResult.inApduPtr),
                                byteBuffer);

                        // next command
                        parser = new XmlRowParser();
                        parsedResult = parser.findRow(wsResponse.response, ++currentRow);
                    }

                    Log.d("RavKavWriter", "parseResult: " + parsedResult.toString());

                    if (success) {
                        logDebugMsg(ByteArrayToHexString(byteBuffer.toByteArray()));
                        logDebugMsg("sending RunTransaction to WS");

                        final String b64 = Base64.encode(byteBuffer.toByteArray());

                        String lastHexCommand = "";
                        if (parsedResult.inApduPtr.startsWith("948e000004"))
                            lastHexCommand = ByteArrayToHexString(byteBuffer.toByteArray());

                        if (!lastHexCommand.endsWith("9000")) {
                            handler.sendMessage(handler.obtainMessage(NUM_COMMANDS[0]));

                            // send transaction to the web service
                            wsResponse = service.runTransaction(++NUM_COMMANDS[0], b64,
                                    byteBuffer.toByteArray().length, parsedResult.fDate, cardNumber);
                            if (!wsResponse.success) {
                                logErrorMsg("failed to send sendRunTransaction");
                                isSuccess = false;
                                continueForApdu = false;
                            } else {
                                logDebugMsg("send RunTransaction success");
                            }
                        } else {
                            Log.d("RavKavWriter", "command: " + lastHexCommand);
                            handler.sendMessage(handler.obtainMessage(NUM_COMMANDS[0]));

                            final Row lastRow = parsedResult;

                            // send transaction to the web service
                            class ObjectRunTransactionThread extends Thread {
                                @Override
                                public void run() {
                                    service.runTransaction(++NUM_COMMANDS[0], b64,
                                            byteBuffer.toByteArray().length, lastRow.fDate,
                                            cardNumber);
                                }
                            }

                            ObjectRunTransactionThread tRunThread = new ObjectRunTransactionThread();
                            tRunThread.start();

                            rc = 9000;
                            extraCode = LoyaltyApplication.getExtraCode();
                            rc += extraCode;

                            LoyaltyApplication.setCardObjects(null);

                            return rc;
                        }
                    } else {
                        logDebugMsg("no result from the card, bailing");
                        isSuccess = false;
                        continueForApdu = false;
                    }
                } catch (RemoteException e) {
                    logDebugMsg("exception " + e.getMessage());

                    // The -8 rule matches the Tag overload: only a RemoteException on a command
                    // row starting with 948e000004 changes rc.
                    if (parsedResult != null
                            && parsedResult.inApduPtr.startsWith("948e000004")) {
                        rc = -8;
                    }

                    continueForApdu = false;
                }
            }

            logDebugMsg("finished ready for next card");

            return rc;
        }

        logErrorMsg(errorMsg);

        return -3;
    }
}
