package com.zenvovel.calypso;

import android.nfc.tech.IsoDep;
import android.os.RemoteException;
import android.util.Log;

import com.acs.smartcard.Reader;
import com.symevan.Settings;

import java.io.IOException;

/**
 * Base of RavKavReader and RavKavWriter: the log kept for one card session, and the APDU exchange
 * over each kind of card channel through CalypsoTransport. Read commands may drop the status word;
 * write commands always keep it, so the writer can check for "9000".
 */
public class RavKavCard implements CalypsoTransport.ErrorLogger {
    private static final String LOG_TAG = "RavKavCard";

    protected StringBuffer resultsString = new StringBuffer();
    protected boolean isSuccess;

    public boolean isSuccess() {
        return isSuccess;
    }

    protected void logDebugMsg(String message) {
        Log.d(LOG_TAG, message);
        resultsString.append(message).append('\n');
    }

    @Override
    public void logErrorMsg(String message) {
        Log.e(LOG_TAG, message);
        resultsString.append(message).append('\n');
    }

    protected static byte[] HexStringToByteArray(String hex) {
        return CalypsoTransport.hexToBytes(hex);
    }

    protected static String ByteArrayToHexString(byte[] bytes) {
        return CalypsoTransport.bytesToHex(bytes);
    }

    protected boolean sendReceiveCommand(IsoDep isoDep, byte[] apdu, GrowableByteBuffer response, boolean removeStatus)
            throws IOException {
        return CalypsoTransport.transceiveIsoDep(isoDep, apdu, response, removeStatus, this, true);
    }

    protected boolean sendReceiveCommand(Reader reader, byte[] apdu, GrowableByteBuffer response, boolean removeStatus) {
        return CalypsoTransport.transceiveAcsReader(reader, apdu, response, removeStatus, this, true);
    }

    protected boolean sendReceiveCommand(Settings settings, byte[] apdu, GrowableByteBuffer response, boolean removeStatus) {
        return CalypsoTransport.transceiveSymevan(settings, apdu, response, removeStatus, this, true);
    }

    /**
     * An ACS reader handed over as a plain object goes to the reader transport; any other object
     * is a device card channel (POS chip or contactless reader, remote APDU service).
     */
    protected boolean sendReceiveCommand(Object card, byte[] apdu, GrowableByteBuffer response, boolean removeStatus)
            throws RemoteException {
        if (card instanceof Reader) {
            return sendReceiveCommand((Reader) card, apdu, response, removeStatus);
        }
        return CalypsoTransport.transceiveDevice(card, apdu, response, removeStatus, this, true);
    }

    protected boolean sendReceiveWriteCommand(IsoDep isoDep, byte[] apdu, GrowableByteBuffer response) throws IOException {
        return CalypsoTransport.transceiveIsoDep(isoDep, apdu, response, false, this, false);
    }

    protected boolean sendReceiveWriteCommand(Settings settings, byte[] apdu, GrowableByteBuffer response) {
        return CalypsoTransport.transceiveSymevan(settings, apdu, response, false, this, false);
    }

    protected boolean sendReceiveWriteCommand(Object card, byte[] apdu, GrowableByteBuffer response) throws RemoteException {
        if (card instanceof Reader) {
            return CalypsoTransport.transceiveAcsReader((Reader) card, apdu, response, false, this, false);
        }
        return CalypsoTransport.transceiveDevice(card, apdu, response, false, this, false);
    }
}
