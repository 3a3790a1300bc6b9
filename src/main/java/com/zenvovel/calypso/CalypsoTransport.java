/*
 * Sends one command APDU to a smartcard over one of four transports and appends the reply to a
 * caller's GrowableByteBuffer. The transports are an IsoDep tag, a smartcard Reader, a Settings
 * object that exchanges hex strings, and a device service object dispatched by transmitApdu. Every
 * transceive method ends with the same step. With removeStatus false, the whole reply including
 * its status word is appended and true is returned. With removeStatus true, the last two bytes
 * must be 90 00, or 62 83 when acceptAltStatus is set; the data alone is written on success and
 * the two status bytes alone on failure.
 */
package com.zenvovel.calypso;

import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.symevan.remote.callback.IApduCallback;
import com.symevan.Apdu_Resp;
import com.symevan.remote.apdu.IApduService;
import com.symevan.Settings;
import com.topwise.cloudpos.aidl.iccard.AidlICCard;
import com.topwise.cloudpos.aidl.rfcard.AidlRFCard;

import java.io.IOException;
import java.util.Arrays;

public class CalypsoTransport {
    /**
     * Receives failure messages; the Reader path also routes its send, length and reply traces
     * through it.
     */
    public interface ErrorLogger {
        void logErrorMsg(String message);
    }

    /**
     * Success status word compared with the last two reply bytes when removeStatus is set.
     */
    private static final byte[] STATUS_OK = new byte[] {(byte)0x90, (byte)0x00};

    /**
     * Second status word, accepted as success only when the caller passes acceptAltStatus.
     */
    private static final byte[] STATUS_ALT = new byte[] {(byte) 0x62, (byte) 0x83};

    /**
     * Masks with 0xFF so negative bytes don't sign-extend, then pads to two digits: 0x05 gives
     * "5", padded to "05"; (byte)0x9C gives "9c", uppercased to "9C".
     */
    private static String toHexByte(byte b) {
        String x = Integer.toHexString(b & 0xFF);
        if (x.length() % 2 != 0) { x = "0" + x; }
        return x.toUpperCase();
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Two uppercase digits per byte, high nibble first, no separators: {0x90, 0x00} gives "9000".
     * Used for logging and to build the string sent by transceiveSymevan.
     */
    static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Connects the tag only when needed and sends the APDU with a single transceive call. An
     * IOException from connect or transceive reaches the caller. A null tag returns false without
     * touching out.
     */
    static boolean transceiveIsoDep(IsoDep mTag, byte[] apdu, GrowableByteBuffer out, boolean removeStatus, ErrorLogger logger, boolean acceptAltStatus) throws IOException {
        if (mTag == null) { return false; }
        if (!mTag.isConnected()) {
            // Before connecting, the tag is closed first, except on devices whose manufacturer
            // string contains the checked value; there connect is called directly.
            if(!Build.MANUFACTURER.contains("LGE")) {
                mTag.close();
            }
            mTag.connect();
        }
        int lenresult = 0;
        byte[] buff;
        Log.d("CalypsoSendRecv","sending " + bytesToHex(apdu));
        buff = mTag.transceive(apdu);
        lenresult = buff.length;
        Log.d("CalypsoSendRecv","result length is " + lenresult);
        Log.d("CalypsoSendRecv",bytesToHex(buff));

        if (!removeStatus) {
            out.writeBytes(buff, 0, lenresult);
        } else {
            // A reply shorter than two bytes has no status word, so false is returned and nothing
            // is written to out.
            if (lenresult <= 1) { return false; }
            byte[] status = new byte[] {buff[lenresult - 2], buff[lenresult - 1]};
            byte[] dataOnly = Arrays.copyOf(buff, lenresult - 2);
            // On a rejected status, out gets only the status bytes, so the caller can see why it
            // failed; for example the reply AA 6A 82 writes 6A 82 and returns false.
            if (!Arrays.equals(STATUS_OK, status)
                    && !(acceptAltStatus && Arrays.equals(STATUS_ALT, status))) {
                logger.logErrorMsg("None 0x9000 status word: " + bytesToHex(buff));
                out.writeBytes(status, 0, 2);
                return false;
            }

            Log.d("CalypsoSendRecv","  Received: " + bytesToHex(dataOnly));
            out.writeBytes(dataOnly, 0, dataOnly.length);
        }
        return true;
    }

    /**
     * Same contract as transceiveIsoDep, over slot 0 of the Reader. Replies land in a 300-byte
     * buffer and are trimmed to the reported length. A ReaderException from any transmit returns
     * false and leaves out untouched.
     */
    static boolean transceiveAcsReader(Reader reader, byte[] apduCom, GrowableByteBuffer out, boolean removeStatus, ErrorLogger logger, boolean acceptAltStatus)
            throws IllegalArgumentException {
        byte[] apdu = apduCom;
        logger.logErrorMsg("sending " + bytesToHex(apdu));

        byte[] response = new byte[300];
        int responseLength = 0;
        try {
            responseLength = reader.transmit(0, apdu, apdu.length, response, response.length);
            logger.logErrorMsg("transmit ");
            // On a bare status word, fetch the pending response with GET RESPONSE
            if (responseLength > 0) {
                response = firstBytes(response, responseLength);
                // Only a reply of exactly 90 00 triggers the follow-up. If that GET RESPONSE
                // answers 6C xx or 61 xx, it is resent with xx as the length, and each newer reply
                // replaces the older one. Example: 90 00, then 61 1A, then 00 C0 00 00 1A is sent.
                if (response.length == 2
                        && toHexByte(response[0]).equals("90")
                        && toHexByte(response[1]).equals("00")) {
                    apdu = packHexDigits("00 c0 00 00 00");
                    response = new byte[300];
                    responseLength = reader.transmit(0, apdu, apdu.length, response, response.length);
                    if (responseLength > 0) {
                        response = firstBytes(response, responseLength);
                        if (response.length == 2
                                && (toHexByte(response[0]).equals("6C") || toHexByte(response[0]).equals("61"))) {
                            apdu = packHexDigits("00 c0 00 00" + " " + toHexByte(response[1]));
                            response = new byte[300];
                            responseLength = reader.transmit(0, apdu, apdu.length, response, response.length);
                            if (responseLength > 0) {
                                response = firstBytes(response, responseLength);
                            }
                        }
                    }
                }
            }
        } catch (ReaderException e) {
            e.printStackTrace();
            return false;
        }


        // If the final transmit reported zero or a negative length, buff is empty, and with
        // removeStatus set the length check below returns false.
        byte[] buff = firstBytes(response, responseLength);
        int lenresult = responseLength;
        logger.logErrorMsg("result length is " + lenresult);
        Log.d("CalypsoSendRecv",bytesToHex(buff));

        if (!removeStatus) {
            out.writeBytes(buff, 0, lenresult);
        } else {
            if (lenresult < 2) { return false; }
            byte[] status = new byte[] {buff[lenresult - 2], buff[lenresult - 1]};
            byte[] dataOnly = Arrays.copyOf(buff, lenresult - 2);
            if (!Arrays.equals(STATUS_OK, status)
                    && !(acceptAltStatus && Arrays.equals(STATUS_ALT, status))) {
                logger.logErrorMsg("None 0x9000 status word: " + bytesToHex(buff));
                out.writeBytes(status, 0, 2);
                return false;
            }

            logger.logErrorMsg("Received: " + bytesToHex(dataOnly));
            out.writeBytes(dataOnly, 0, dataOnly.length);
        }
        return true;
    }

    /**
     * String-based transport: the APDU travels as uppercase hex and the reply returns as a hex
     * string. A null reply at either send returns false.
     */
    static boolean transceiveSymevan(Settings sender, byte[] apdu, GrowableByteBuffer out, boolean removeStatus, ErrorLogger logger, boolean acceptAltStatus) {
        byte[] buff;
        int lenresult = 0;
        String strApdu = bytesToHex(apdu);
        Log.d("CalypsoSendRecv","sending " + strApdu);
        String result = sender.sendApdu(strApdu);
        if(result == null) {return false;}
        // A reply that is only a status word, with or without two leading zero bytes, is followed
        // by a fixed GET RESPONSE command, whose reply replaces the first.
        if(result.equals("00009000") || result.equals("9000")) {
            result = sender.sendApdu("00C0000024");
            if(result == null) {return false;}
        }
        byte[] resultTemp = new byte[0];
        if(result != null) resultTemp = hexToBytes(result);
        // The first two decoded bytes are dropped before the status handling: "0000AABB9000"
        // becomes AA BB 90 00, so with removeStatus set out receives AA BB. A decoded reply
        // shorter than two bytes makes copyOfRange throw.
        buff = Arrays.copyOfRange(resultTemp, 2, resultTemp.length);
        lenresult = buff.length;
        Log.d("CalypsoSendRecv","result length is " + lenresult);
        Log.d("CalypsoSendRecv",bytesToHex(buff));

        if (!removeStatus) {
            out.writeBytes(buff, 0, lenresult);
        } else {
            if (lenresult <= 1) { return false; }
            byte[] status = new byte[] {buff[lenresult - 2], buff[lenresult - 1]};
            byte[] dataOnly = Arrays.copyOf(buff, lenresult - 2);
            if (!Arrays.equals(STATUS_OK, status)
                    && !(acceptAltStatus && Arrays.equals(STATUS_ALT, status))) {
                logger.logErrorMsg("None 0x9000 status word: " + bytesToHex(buff));
                out.writeBytes(status, 0, 2);
                return false;
            }

            Log.d("CalypsoSendRecv","  Received: " + bytesToHex(dataOnly));
            out.writeBytes(dataOnly, 0, dataOnly.length);
        }
        return true;
    }

    /**
     * Transport for card services reached through transmitApdu. A service of any other type yields
     * null, and this returns false. A RemoteException from the service reaches the caller.
     */
    static boolean transceiveDevice(Object service, byte[] apdu, GrowableByteBuffer out, boolean removeStatus, ErrorLogger logger, boolean acceptAltStatus) throws RemoteException {
        byte[] buff;
        int lenresult = 0;
        Log.d("CalypsoSendRecv","sending " + bytesToHex(apdu));
        buff = transmitApdu(service, apdu);
        if(buff == null) {return false;}
        // Same follow-up as transceiveSymevan: a bare 90 00, or 00 00 90 00, is replaced by the
        // reply to the fixed GET RESPONSE command. Unlike that path, no leading bytes are dropped
        // afterwards.
        if(bytesToHex(buff).equals("00009000") || bytesToHex(buff).equals("9000")) {
            buff = transmitApdu(service, hexToBytes("00C0000024"));
            if(buff == null) {return false;}
        }
        byte[] resultTemp = buff;
        buff = Arrays.copyOfRange(resultTemp, 0, resultTemp.length);
        lenresult = buff.length;
        Log.d("CalypsoSendRecv","result length is " + lenresult);
        Log.d("CalypsoSendRecv",bytesToHex(buff));

        if (!removeStatus) {
            out.writeBytes(buff, 0, lenresult);
        } else {
            if (lenresult <= 1) { return false; }
            byte[] status = new byte[] {buff[lenresult - 2], buff[lenresult - 1]};
            byte[] dataOnly = Arrays.copyOf(buff, lenresult - 2);
            if (!Arrays.equals(STATUS_OK, status)
                    && !(acceptAltStatus && Arrays.equals(STATUS_ALT, status))) {
                logger.logErrorMsg("None 0x9000 status word: " + bytesToHex(buff));
                out.writeBytes(status, 0, 2);
                return false;
            }

            Log.d("CalypsoSendRecv","  Received: " + bytesToHex(dataOnly));
            out.writeBytes(dataOnly, 0, dataOnly.length);
        }
        return true;
    }

    /**
     * Dispatches on the runtime type of service. The two Aidl card types already return data plus
     * status. For the two types that return Apdu_Resp, the reply is rebuilt here as data followed
     * by SW1 SW2, and a null data field leaves just the two status bytes. Any other type returns
     * null.
     */
    private static byte[] transmitApdu(Object service, byte[] apdu) throws RemoteException {
        byte[] buff = null;
        if(service instanceof AidlRFCard) {
            buff = ((AidlRFCard) service).apduComm(apdu);
        } else if(service instanceof AidlICCard) {
            buff = ((AidlICCard) service).apduComm(apdu);
        }
        else if(service instanceof IApduCallback) {
            // Round-trip time of each call is logged at info level.
            long timestart = System.currentTimeMillis();
            Apdu_Resp response = ((IApduCallback) service).transceive(apdu);
            Log.i("CalypsoSendRecv","time:"+(System.currentTimeMillis()-timestart));
            GrowableByteBuffer out;
            out = new GrowableByteBuffer(256);
            if(response.getData() != null) out.writeBytes(response.getData(), 0, response.getData().length);
            byte[] statut = {response.getSw1(), response.getSw2()};
            out.writeBytes(statut, 0, statut.length);
            buff = out.toByteArray();
        }
        else if(service instanceof IApduService) {
            long timestart = System.currentTimeMillis();
            Apdu_Resp response = ((IApduService) service).transceive(apdu);
            Log.i("CalypsoSendRecv","time:"+(System.currentTimeMillis()-timestart));
            GrowableByteBuffer out;
            out = new GrowableByteBuffer(256);
            if(response.getData() != null) out.writeBytes(response.getData(), 0, response.getData().length);
            byte[] statut = {response.getSw1(), response.getSw2()};
            out.writeBytes(statut, 0, statut.length);
            buff = out.toByteArray();
        }
        return buff;
    }

    /**
     * Reads two hex digits per byte, high digit first: "6C1A" gives {0x6C, 0x1A}. The string must
     * have even length; an odd one throws when the missing last digit is read.
     */
    static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] buff = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            buff[i / 2] = (byte) (
                    (Character.digit(s.charAt(i), 16) << 4)
                            + Character.digit(s.charAt(i + 1), 16)
            );
        }
        return buff;
    }

    /**
     * Trims a fixed-size receive buffer to the length the reader reported; a count of zero or less
     * gives an empty array.
     */
    private static byte[] firstBytes(byte[] buff, int numberOfBytes) {
        return copyRange(buff, 0, numberOfBytes);
    }

    /**
     * Returns an empty array for a null buffer, a count of zero or less, or a start at or past the
     * end. Otherwise it copies count bytes, and arraycopy throws if fewer remain.
     */
    private static byte[] copyRange(byte[] buff, int start, int count) {
        byte[] result = null;
        if(count > 0 && buff != null && buff.length > start) {
            result = new byte[count];
            System.arraycopy(buff, start, result, 0, count);
        } else { result = new byte[0]; }
        return result;
    }

    /**
     * Treats the string as two-digit decimal numbers: "0712" gives {7, 12}. A trailing odd
     * character is ignored, and a non-digit throws NumberFormatException.
     */
    static int[] parseDecimalPairs(String s) {
        int[] result = new int[s.length() / 2];
        for (int i = 0, x = 0; i < result.length; i++, x = x + 2) {
            result[i] = Integer.parseInt(String.valueOf(s.charAt(x))) * 10
                    + Integer.parseInt(String.valueOf(s.charAt(x + 1)));
        }
        return result;
    }

    // Packs the hex digits of a string into bytes, skipping every other character
    private static byte[] packHexDigits(String hex) {
        // Marks a character that is not a hex digit. Every such character is skipped, such as the
        // spaces in "00 c0 00 00 00", which packs to five bytes.
        final byte NOTHING = -1;
        int digitCount = 0;
        for (int i = 0; i < hex.length(); ++i) {
            char c = hex.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))
                digitCount++;
        }
        // Digits are counted first so that an odd count rounds up: "abc" gives two bytes, AB and
        // C0, with the last low nibble left zero.
        byte[] b = new byte[(digitCount + 1) / 2];
        for (int i = 0, n = 0; i < hex.length(); ++i) {
            char c = hex.charAt(i);
            byte x = NOTHING;
            if (c >= '0' && c <= '9')
                x = (byte) (c - '0');
            else if (c >= 'A' && c <= 'F')
                x = (byte) (c - 'A' + 10);
            else if (c >= 'a' && c <= 'f')
                x = (byte) (c - 'a' + 10);

            if (x != NOTHING) {
                // Even-numbered digits start a byte in its high nibble; odd-numbered ones are ORed
                // into the low nibble.
                if (n % 2 == 0)
                    b[n / 2] = (byte) (x << 4);
                else
                    b[n / 2] |= x;
                ++n;
            }
        }
        return b;
    }
}
