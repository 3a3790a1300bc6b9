/*
 * Reads a Rav-Kav card over one of several channels: Android IsoDep, an ACS Reader, a
 * Settings-driven POS terminal, or a generic object that sendApdu routes to RF or IC card
 * services, remote APDU callbacks or IsoDep. Each readCard entry point resets the inherited
 * resultsString and isSuccess, selects the application, takes a card number from the select reply,
 * then has readCardData fetch five record types in a fixed order through readRecords and
 * sendReadRecord. Parsed records and one raw-byte buffer per type are collected and filtered, the
 * card number is put first, and the list is passed to LoyaltyApplication.setCardObjects. The
 * overloads differ on failure: the generic-object path discards everything when any record fails,
 * while the IsoDep and Settings paths keep what was read.
 */
package com.zenvovel.calypso;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.RemoteException;
import android.util.Log;

import com.acs.smartcard.Reader;
import com.symevan.remote.callback.IApduCallback;
import com.symevan.Apdu_Resp;
import com.symevan.remote.apdu.IApduService;
import com.symevan.Settings;
import com.topwise.cloudpos.aidl.iccard.AidlICCard;
import com.topwise.cloudpos.aidl.rfcard.AidlRFCard;
import com.zenvovel.calypso.records.ContractRecord;
import com.zenvovel.calypso.records.CounterRecord;
import com.zenvovel.calypso.records.EnvironmentRecord;
import com.zenvovel.calypso.records.EventRecord;
import com.zenvovel.calypso.records.RecordParser;
import com.zenvovel.calypso.rav_kav_objects.RavKavCardNumber;
import com.zenvovel.calypso.rav_kav_objects.RavKavContract;
import com.zenvovel.calypso.rav_kav_objects.RavKavEvent;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;
import com.zenvovel.calypso.rav_kav_objects.RavKavRawBytes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is responsible for communicating over from Android and reading
 * data from a Rav-Kav card
 *
 */
public class RavKavReader extends RavKavCard {
    private static final String LOG_TAG = "RavKavReader";

    /**
     * Its UTF-8 bytes, after a single length byte, form the data of the SELECT commands built from
     * the header below by the IsoDep, Reader and IApduCallback select paths.
     */
    private static final String app_name = "1TIC.ICA";
    /**
     * Four header bytes, written before the length byte and the application name.
     */
    private static final String SELECT_APPLICATION_APDU_HEADER = "94A40400";
    /**
     * Two bytes that start every read-record command; a record-number byte and the record name
     * bytes follow.
     */
    private static final String READ_RECORDS_CMD = "94B2";

    /**
     * Reads environment, counters, contracts, events and special events in that order, so parsed
     * records land in data in read order. A failed record ends only its own type; later types are
     * still read, and the result is never null. An IOException from the channel propagates to
     * readCard, which then returns null.
     */
    @SuppressWarnings("resource")
    private ArrayList<RavKavObject> readCardData(IsoDep isoDep) throws IOException {
        // Each type gets its own raw buffer, built with a distinct number; readRecords appends
        // every successful response to it.
        RavKavRawBytes contracts = new RavKavRawBytes(2);
        RavKavRawBytes events = new RavKavRawBytes(3);
        RavKavRawBytes special_events = new RavKavRawBytes(4);
        RavKavRawBytes environment = new RavKavRawBytes(1);
        RavKavRawBytes counter = new RavKavRawBytes(5);

        ArrayList<RavKavObject> data = new ArrayList<>();
        logDebugMsg("reading env");
        readRecords(isoDep, new EnvironmentRecord(), data, environment);
        logDebugMsg("done");
        logDebugMsg("reading counters");
        readRecords(isoDep, new CounterRecord(), data, counter);
        logDebugMsg("done");
        logDebugMsg("reading Contracts");
        readRecords(isoDep, new ContractRecord(), data, contracts);
        logDebugMsg("done");
        logDebugMsg("Reading Events");
        readRecords(isoDep, new EventRecord(false), data, events);
        logDebugMsg("Done");
        logDebugMsg("Reading Special Events");
        readRecords(isoDep, new EventRecord(true), data, special_events);
        logDebugMsg("Done");

        // The raw buffers follow the parsed records, in an order that differs from the read order:
        // counter comes last here but was read second. readCard later inserts the card number at
        // index 0.
        data.add(environment);
        data.add(contracts);
        data.add(events);
        data.add(special_events);
        data.add(counter);

        // Drop contracts and events without a provider, and special events
        ArrayList<RavKavObject> o = new ArrayList<>();
        // Any object that is neither a RavKavContract nor a RavKavEvent passes through unchanged.
        // A dropped special event still has its bytes in the special_events buffer.
        for (RavKavObject r : data) {
            if (r instanceof RavKavContract) {
                RavKavContract d = (RavKavContract) r;
                if (d.ContractProvider == 0)
                    continue;
            } else if (r instanceof RavKavEvent) {
                RavKavEvent ev = (RavKavEvent) r;
                if (ev.EventServiceProvider == 0 || ev.isSpecialEvent())
                    continue;
            }
            o.add(r);
        }
        return o;
    }

    /**
     * Read data directly from Settings
     *
     * @param oSettings
     *            The instance of Settings already connected
     */

    private ArrayList<RavKavObject> readCardData(Settings oSettings) {
        // Same sequence and filter as the IsoDep variant, over a Settings channel that throws
        // nothing checked; a failed record stops only its own type, so the list is never null.
        RavKavRawBytes contracts = new RavKavRawBytes(2);
        RavKavRawBytes events = new RavKavRawBytes(3);
        RavKavRawBytes special_events = new RavKavRawBytes(4);
        RavKavRawBytes environment = new RavKavRawBytes(1);
        RavKavRawBytes counter = new RavKavRawBytes(5);

        ArrayList<RavKavObject> data = new ArrayList<>();
        logDebugMsg("reading env");
        readRecords(oSettings, new EnvironmentRecord(), data, environment);
        logDebugMsg("done");
        logDebugMsg("reading counters");
        readRecords(oSettings, new CounterRecord(), data, counter);
        logDebugMsg("done");
        logDebugMsg("reading Contracts");
        readRecords(oSettings, new ContractRecord(), data, contracts);
        logDebugMsg("done");
        logDebugMsg("Reading Events");
        readRecords(oSettings, new EventRecord(false), data, events);
        logDebugMsg("Done");
        logDebugMsg("Reading Special Events");
        readRecords(oSettings, new EventRecord(true), data, special_events);
        logDebugMsg("Done");

        data.add(environment);
        data.add(contracts);
        data.add(events);
        data.add(special_events);
        data.add(counter);

        // Drop contracts and events without a provider, and special events
        ArrayList<RavKavObject> o = new ArrayList<>();
        for (RavKavObject r : data) {
            if (r instanceof RavKavContract) {
                RavKavContract d = (RavKavContract) r;
                if (d.ContractProvider == 0)
                    continue;
            } else if (r instanceof RavKavEvent) {
                RavKavEvent ev = (RavKavEvent) r;
                if (ev.EventServiceProvider == 0 || ev.isSpecialEvent())
                    continue;
            }
            o.add(r);
        }
        return o;

    }

    /**
     * Read data over a generic card channel; returns null as soon as a record
     * can't be read
     *
     * @throws RemoteException
     */

    private ArrayList<RavKavObject> readCardData(Object obj) throws RemoteException {
        // Unlike the other two variants, any failed record makes the whole read return null.
        RavKavRawBytes contracts = new RavKavRawBytes(2);
        RavKavRawBytes events = new RavKavRawBytes(3);
        RavKavRawBytes special_events = new RavKavRawBytes(4);
        RavKavRawBytes environment = new RavKavRawBytes(1);
        RavKavRawBytes counter = new RavKavRawBytes(5);

        ArrayList<RavKavObject> data = new ArrayList<>();
        logDebugMsg("reading env");
        readRecords(obj, new EnvironmentRecord(), data, environment);
        // readRecords for this channel clears data on failure, so an empty list marks a failed
        // step. A parser whose getRecordSize is 0 also leaves the list empty at this first step
        // and causes a null return with no failure at all.
        if (data.size() == 0)
            return null;
        logDebugMsg("done");
        logDebugMsg("reading counters");
        readRecords(obj, new CounterRecord(), data, counter);
        if (data.size() == 0)
            return null;
        logDebugMsg("done");
        logDebugMsg("reading Contracts");
        readRecords(obj, new ContractRecord(), data, contracts);
        if (data.size() == 0)
            return null;
        logDebugMsg("done");
        logDebugMsg("Reading Events");
        readRecords(obj, new EventRecord(false), data, events);
        if (data.size() == 0)
            return null;
        logDebugMsg("Done");
        logDebugMsg("Reading Special Events");
        readRecords(obj, new EventRecord(true), data, special_events);
        // A failure in this last step still returns null, because the clear wiped the records of
        // all four earlier types from the shared list.
        if (data.size() == 0)
            return null;
        logDebugMsg("Done");

        data.add(environment);
        data.add(contracts);
        data.add(events);
        data.add(special_events);
        data.add(counter);

        // Drop contracts and events without a provider, and special events
        ArrayList<RavKavObject> o = new ArrayList<>();
        for (RavKavObject r : data) {
            if (r instanceof RavKavContract) {
                RavKavContract d = (RavKavContract) r;
                if (d.ContractProvider == 0)
                    continue;
            } else if (r instanceof RavKavEvent) {
                RavKavEvent ev = (RavKavEvent) r;
                if (ev.EventServiceProvider == 0 || ev.isSpecialEvent())
                    continue;
            }

            o.add(r);
        }

        return o;
    }

    /**
     * Requests records 1 through getRecordSize inclusive and stops at the first failed read.
     * Example: a card answering records 1 to 3 of 5 yields three parsed entries, and record 5 is
     * never requested. Each success adds the parsed record to data and the same response bytes to
     * rawBytes.
     */
    private void readRecords(IsoDep isoDep, RecordParser recordParser, ArrayList<RavKavObject> data,
                             RavKavRawBytes rawBytes)
            throws IOException {
        GrowableByteBuffer response = new GrowableByteBuffer(256);
        boolean success = true;
        for (int i = 1; i <= recordParser.getRecordSize() && success; i++) {
            // One buffer is reused for every record; resetting it keeps each parse to the bytes
            // received for record i.
            response.reset();
            success = sendReadRecord(i, recordParser.getRecordName(), isoDep, response);
            if (success) {
                data.add(recordParser.parseRecord(i, response.toByteArray()));
                rawBytes.addBytes(response);
            } else {
                String msg = "failed to read record";
                logDebugMsg(msg);
            }
        }
    }

    /**
     * Reader for settings
     */

    private void readRecords(Settings oSettings, RecordParser recordParser,
                             ArrayList<RavKavObject> data,
                             RavKavRawBytes rawBytes) {
        // Same loop as the IsoDep variant, but without checked exceptions; records read before a
        // failure are kept.
        GrowableByteBuffer response = new GrowableByteBuffer(256);
        boolean success = true;
        for (int i = 1; i <= recordParser.getRecordSize() && success; i++) {
            response.reset();
            success = sendReadRecord(i, recordParser.getRecordName(), oSettings, response);
            if(success){
                data.add(recordParser.parseRecord(i, response.toByteArray()));
                rawBytes.addBytes(response);
            }else{
                String msg = "failed to read record";
                logDebugMsg(msg);
            }
        }
    }

    /**
     * Reader for a generic card channel; clears all data read so far when a
     * record fails
     *
     * @throws RemoteException
     */

    private void readRecords(Object obj, RecordParser recordParser, ArrayList<RavKavObject> data,
                             RavKavRawBytes rawBytes) throws RemoteException {
        // Same loop as the others; only the failure branch differs.
        GrowableByteBuffer response = new GrowableByteBuffer(256);
        boolean success = true;
        for (int i = 1; i <= recordParser.getRecordSize() && success; i++) {
            response.reset();
            success = sendReadRecord(i, recordParser.getRecordName(), obj, response);
            if (success) {
                data.add(recordParser.parseRecord(i, response.toByteArray()));
                rawBytes.addBytes(response);
            } else {
                String msg = "failed to read record";
                logDebugMsg(msg);
                // Clearing the shared list also discards the records of every type read earlier;
                // readCardData(Object) relies on the empty list to return null.
                data.clear();
            }
        }
    }

    /**
     * Select the Rav-Kav application directly through Settings
     *
     * @param oSettings
     *            Already connected instance of Settings
     * @return the hex reply of the select, or of the GET RESPONSE that follows a bare "9000" (or
     *         "00009000", as CalypsoTransport reads it), or null
     */
    private String sendSelectApplication(Settings oSettings) {
        String success;

        success = oSettings.sendApdu(
                "00A4040008315449432E494341");

        if (success == null) {
            return null;
        }

        // Only these two exact strings trigger the follow-up; any other reply goes back unchanged,
        // and readCard(Settings) then needs at least 29 bytes of it to find a card number.
        if (success.equals("00009000") || success.equals("9000")) {
            success = oSettings.sendApdu("00C0000024");
        }
        return success;
    }

    /**
     * The IApduCallback branch builds the command from the header and app_name and returns the hex
     * of the first reply without a follow-up. Other channels send the fixed hex command; if the
     * whole reply is exactly "9000", a second fixed command is sent and its reply replaces the
     * first, so a null from it makes the method return null. An object type sendApdu does not
     * handle gets null.
     */
    private String sendSelectApplication(Object obj) throws RemoteException, IOException {
        byte[] result;

        if (obj instanceof IApduCallback) {
            GrowableByteBuffer command = new GrowableByteBuffer(256);
            byte[] nameBytes = app_name.getBytes("UTF-8");
            byte[] header = HexStringToByteArray(SELECT_APPLICATION_APDU_HEADER);
            command.writeBytes(header, 0, header.length);
            command.writeByte(nameBytes.length);
            command.writeBytes(nameBytes, 0, nameBytes.length);
            result = sendApdu(obj, command.toByteArray());
            if (result != null) {
                return ByteArrayToHexString(result);
            } else
                return null;
        }

        result = sendApdu(obj, HexStringToByteArray("00A4040008315449432E494341"));
        if (result != null) {
            String ok = ByteArrayToHexString(result);

            // The test compares hex text, so it matches only a two-byte reply that
            // ByteArrayToHexString renders as exactly this string.
            if (ok.equals("9000")) {
                // select success
                result = sendApdu(obj, HexStringToByteArray("00C0000024"));

                logDebugMsg(result != null ? "sendSelectApplication: result:" + ByteArrayToHexString(result) : "sendSelectApplication: result:null");
            }

        }
        if (result == null) {
            return null;
        }

        return ByteArrayToHexString(result);
    }

    /**
     * The 8-character name gives a length byte of 8, so the command holds the 4 header bytes, that
     * byte and 8 name bytes. The final flag passed to sendReceiveCommand is true here and false
     * for read-record commands.
     */
    private boolean sendSelectApplication(IsoDep isoDep, GrowableByteBuffer response) throws IOException {
        GrowableByteBuffer command = new GrowableByteBuffer(256);
        byte[] nameBytes = app_name.getBytes("UTF-8");
        byte[] header = HexStringToByteArray(SELECT_APPLICATION_APDU_HEADER);
        command.writeBytes(header, 0, header.length);
        command.writeByte(nameBytes.length);
        command.writeBytes(nameBytes, 0, nameBytes.length);
        return sendReceiveCommand(isoDep, command.toByteArray(), response, true);
    }

    /**
     * Builds the same command as the IsoDep variant and sends it through the Reader overload of
     * sendReceiveCommand.
     */
    private boolean sendSelectApplication(Reader reader, GrowableByteBuffer response) throws IOException {
        GrowableByteBuffer command = new GrowableByteBuffer(256);
        byte[] nameBytes = app_name.getBytes("UTF-8");
        byte[] header = HexStringToByteArray(SELECT_APPLICATION_APDU_HEADER);
        command.writeBytes(header, 0, header.length);
        command.writeByte(nameBytes.length);
        command.writeBytes(nameBytes, 0, nameBytes.length);
        return sendReceiveCommand(reader, command.toByteArray(), response, true);
    }

    /**
     * The command is the two READ_RECORDS_CMD bytes, one record-number byte, then
     * status.length()/2 bytes decoded from the record name, which must be even-length hex.
     * Example: record 3 formats as "03", so byte 0x03 follows the header. Numbers above 255 format
     * to three digits and no longer fit the one byte written, so getRecordSize must stay within
     * 255.
     */
    private boolean sendReadRecord(int recNumber, String status, IsoDep isoDep, GrowableByteBuffer response)
            throws IOException {
        GrowableByteBuffer command = new GrowableByteBuffer(256);
        byte[] header = HexStringToByteArray(READ_RECORDS_CMD);
        command.writeBytes(header, 0, 2);
        byte[] d = HexStringToByteArray(String.format("%02X", recNumber));
        command.writeBytes(d, 0, 1);
        d = HexStringToByteArray(status);
        command.writeBytes(d, 0, status.length() / 2);
        return sendReceiveCommand(isoDep, command.toByteArray(), response, false);
    }

    /**
     * Builds the same bytes as the IsoDep variant and sends them through the Settings overload of
     * sendReceiveCommand.
     */
    private boolean sendReadRecord(int recNumber, String status, Settings oSettings, GrowableByteBuffer response) {
        GrowableByteBuffer command = new GrowableByteBuffer(256);
        byte[] header = HexStringToByteArray(READ_RECORDS_CMD);
        command.writeBytes(header, 0, 2);
        byte[] d = HexStringToByteArray(String.format("%02X", recNumber));
        command.writeBytes(d, 0, 1);
        d = HexStringToByteArray(status);
        command.writeBytes(d, 0, status.length() / 2);
        return sendReceiveCommand(oSettings, command.toByteArray(), response, false);
    }

    /**
     * Builds the same bytes again for the generic-object overload of sendReceiveCommand.
     */
    private boolean sendReadRecord(int recNumber, String status, Object obj, GrowableByteBuffer response)
            throws RemoteException {
        GrowableByteBuffer command = new GrowableByteBuffer(256);
        byte[] header = HexStringToByteArray(READ_RECORDS_CMD);
        command.writeBytes(header, 0, 2);
        byte[] d = HexStringToByteArray(String.format("%02X", recNumber));
        command.writeBytes(d, 0, 1);
        d = HexStringToByteArray(status);
        command.writeBytes(d, 0, status.length() / 2);
        return sendReceiveCommand(obj, command.toByteArray(), response, false);
    }

    /**
     * Send an APDU over whatever kind of card channel the object is; for the
     * remote callback and service the two status bytes are appended to the data
     */
    private static byte[] sendApdu(Object obj, byte[] command) throws RemoteException {
        // The RF and IC card services return their reply as received. Only the IsoDep branch
        // catches its IOException, returning null; a RemoteException from the service branches
        // propagates to the caller. Any type not listed gets null.
        if (obj instanceof AidlRFCard) {
            AidlRFCard instance = (AidlRFCard) obj;
            return instance.apduComm(command);
        } else if (obj instanceof AidlICCard) {
            byte[] result = ((AidlICCard) obj).apduComm(command);
            return result;
        } else if (obj instanceof IApduCallback) {
            Apdu_Resp result = ((IApduCallback) obj).transceive(command);
            GrowableByteBuffer buffer = new GrowableByteBuffer(256);

            byte[] responseBytes = result.getData();
            if (responseBytes != null) {
                buffer.writeBytes(responseBytes, 0, responseBytes.length);
            }
            // Status bytes go after any data, so a reply with no data becomes just SW1 SW2, the
            // two-byte form the select code compares with "9000".
            byte[] status = new byte[]{result.getSw1(), result.getSw2()};
            buffer.writeBytes(status, 0, status.length);
            return buffer.toByteArray();
        } else if (obj instanceof IApduService) {
            Apdu_Resp result = ((IApduService) obj).transceive(command);
            GrowableByteBuffer buffer = new GrowableByteBuffer(256);

            byte[] responseBytes = result.getData();
            if (responseBytes != null) {
                buffer.writeBytes(responseBytes, 0, responseBytes.length);
            }
            byte[] status = new byte[]{result.getSw1(), result.getSw2()};
            buffer.writeBytes(status, 0, status.length);
            return buffer.toByteArray();
        } else if (obj instanceof IsoDep) {
            IsoDep isoDep = (IsoDep) obj;
            byte[] result = null;
            try {
                result = isoDep.transceive(command);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return result;
        }
        return null;
    }

    /**
     * Entry point, do all the steps
     */
    public ArrayList<RavKavObject> readCard(Tag moTag) {
        // The shared result text and success flag are reset before any I/O, so isSuccess stays
        // false unless the full read returns a list.
        ArrayList<RavKavObject> ret = null;
        resultsString = new StringBuffer();
        isSuccess = false;
        IsoDep isoDep = IsoDep.get(moTag);
        try {
            // send select application
            boolean ok;
            try {
                logDebugMsg("sending SelectApplication\n");
                GrowableByteBuffer response = new GrowableByteBuffer(256);
                ok = sendSelectApplication(isoDep, response);
                Log.d(LOG_TAG, "selectAppResult returned " + ByteArrayToHexString(response.toByteArray()));
                if (ok) {
                    // The card number comes from the select reply before any record is read, and
                    // is placed first in the returned list.
                    RavKavCardNumber number = parseSendApplicationResult(response.toByteArray());
                    ret = readCardData(isoDep);
                    if (ret != null) {
                        ret.add(0, number);
                        isSuccess = true;
                    }
                }
            } catch (IOException e) {
                // ret is assigned only after readCardData returns, so any IOException leaves it
                // null, and null is what gets published below.
                logErrorMsg("failed to browse files " + e.getMessage());
            }
        } finally {
            // The finally block runs even if an unchecked exception escapes, and closes the
            // connection only while it is still open.
            if (isoDep != null && isoDep.isConnected()) {
                try {
                    isoDep.close();
                    moTag = isoDep.getTag();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        logDebugMsg("\nready for next card");
        // Called with null too after a failed read.
        LoyaltyApplication.setCardObjects(ret);
        return ret;
    }

    /**
     * For an ACS smart card reader
     *
     * @param iNFCReader an instance of the reader
     * @throws RemoteException
     */

    public ArrayList<RavKavObject> readCard(Reader iNFCReader) throws RemoteException {
        // A null reader returns before the shared state is reset and before setCardObjects is
        // called.
        ArrayList<RavKavObject> ret = null;
        if (iNFCReader == null) {
            return null;
        }
        resultsString = new StringBuffer();
        isSuccess = false;
        // send select application
        boolean ok;
        try {
            logDebugMsg("sending SelectApplication\n");
            GrowableByteBuffer response = new GrowableByteBuffer(256);
            ok = sendSelectApplication(iNFCReader, response);
            Log.d(LOG_TAG, "selectAppResult returned " + ByteArrayToHexString(response.toByteArray()));
            if (ok) {
                RavKavCardNumber number;
                try {
                    number = parseSendApplicationResult(response.toByteArray());
                } catch (IllegalArgumentException e) {
                    return null;
                }
                // With a Reader argument this resolves to the Object overload of readCardData, so
                // any failed record makes the result null.
                ret = readCardData(iNFCReader);
                if (ret != null) {
                    ret.add(0, number);
                    isSuccess = true;
                }
            }
        } catch (IOException e) {
            logErrorMsg("failed to browse files " + e.getMessage());
        }
        LoyaltyApplication.setCardObjects(ret);
        logDebugMsg("\nready for next card");
        return ret;
    }

    /**
     * For POS terminals driven through Settings
     *
     * @param oSettings an instance of settings
     */
    public ArrayList<RavKavObject> readCard(Settings oSettings) {
        // Unlike the IsoDep and generic entry points, a failed select or an unparsable number
        // returns null here before setCardObjects is called.
        ArrayList<RavKavObject> ret = null;
        resultsString = new StringBuffer();
        isSuccess = false;
        oSettings.a();

        logDebugMsg("sending SelectApplication\n");
        String selectAppResult;

        selectAppResult = sendSelectApplication(oSettings);
        if (selectAppResult == null || selectAppResult.length() == 0) {
            return null;
        }
        Log.d(LOG_TAG, "selectAppResult returned " + selectAppResult);
        // The POS parser takes a fixed 8-byte slice instead of reading a length byte, and returns
        // null for replies shorter than 29 bytes.
        RavKavCardNumber number = parseSendApplicationResultPOS(HexStringToByteArray(selectAppResult));
        if (number == null) {
            return null;
        }
        ret = readCardData(oSettings);
        if (ret != null) {
            ret.add(0, number);
            isSuccess = true;
        }
        logDebugMsg("\nready for next card");
        LoyaltyApplication.setCardObjects(ret);
        return ret;
    }

    /**
     * Entry point for a generic card channel
     */
    public ArrayList<RavKavObject> readCard(Object obj) {
        // A null channel returns at once, without touching the shared state or calling
        // setCardObjects.
        ArrayList<RavKavObject> ret = null;
        if (obj == null) {
            return null;
        }
        resultsString = new StringBuffer();
        isSuccess = false;
        try {
            logDebugMsg("sending SelectApplication\n");
            String selectAppResult = null;
            if (obj instanceof Reader) {
                selectAppResult = sendSelectApplication((Reader) obj);
            } else {
                selectAppResult = sendSelectApplication(obj);
            }
            logDebugMsg("success:" + selectAppResult);
            // An empty or null select reply ends the read before parsing, again without calling
            // setCardObjects.
            if (selectAppResult == null || selectAppResult.length() == 0) {
                return null;
            }
            RavKavCardNumber number = parseSendApplicationResult(HexStringToByteArray(selectAppResult));
            logDebugMsg("getCardNumber:" + RavKavCardNumber.getCardNumber());

            ret = readCardData(obj);

            if (ret != null) {
                ret.add(0, number);
                isSuccess = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        logDebugMsg("\nready for next card");
        LoyaltyApplication.setCardObjects(ret);

        return ret;
    }

    /**
     * The reply must be longer than 19 bytes; byte 18, read unsigned, gives the number length, and
     * the number starts at byte 19. Example: a 30-byte reply with 8 at byte 18 yields bytes 19 to
     * 26. A length of 12 there exceeds the 11 bytes available and returns null, as does any reply
     * of 19 bytes or fewer.
     */
    private RavKavCardNumber parseSendApplicationResult(byte[] sendSelectApplicationResultData) {
        RavKavCardNumber card_number = new RavKavCardNumber(1);
        if (sendSelectApplicationResultData.length > 19) {
            int numberLength = sendSelectApplicationResultData[18] & 0xFF;
            if (numberLength > sendSelectApplicationResultData.length - 19) {
                return null;
            }
            card_number.addBytes(Arrays.copyOfRange(sendSelectApplicationResultData, 19,
                    numberLength + 19));
            return card_number;
        } else
            return null;

    }

    /**
     * To parse the card number in POS machine
     */
    private RavKavCardNumber parseSendApplicationResultPOS(byte[] sendSelectApplicationResultData) {
        // 29 is the shortest reply that includes index 28; bytes after it are ignored.
        if (sendSelectApplicationResultData.length < 29) {
            return null;
        }
        RavKavCardNumber cardNumber = new RavKavCardNumber(1);
        // the card number is taken from bytes 21 to 28 of the response
        cardNumber.addBytes(Arrays.copyOfRange(sendSelectApplicationResultData, 21, 29));
        return cardNumber;
    }
}
