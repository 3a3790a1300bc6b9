/*
 * Decodes an event record into a RavKavEvent in two stages. A bit-packed header is read with a
 * running offset from the start of data, and a header that matches the empty-event test returns a
 * fresh event. Optional fields, chosen by a 7-bit flag set and a 3-bit ticket-entry set, are then
 * read from a 15-byte copy of data using a BitCursor. The extended flag, fixed at construction,
 * picks the record name and size and is passed to each event built.
 */
package com.zenvovel.calypso.records;

import com.zenvovel.calypso.rav_kav_objects.RavKavEvent;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

public class EventRecord extends RecordParser {

    /**
     * Position for readBitsAt: byteIndex into the copied event data, bitOffset within the current
     * byte, and bitLength, which must be set before each read and advance.
     */
    private class BitCursor {
        int byteIndex;
        int bitOffset;
        int bitLength;

        public BitCursor() {
            byteIndex = 1;
            bitOffset = 4;
        }

        /**
         * A field shorter than bitOffset stays in the current byte. Otherwise the byte index moves
         * by ceil((bitLength - bitOffset) / 8) and the offset becomes (bitOffset - bitLength) mod
         * 8, with 32 added to keep the operand non-negative. Example: offset 4 with length 16
         * moves from byte 1 to byte 3 and sets offset 20 % 8 = 4.
         */
        public void advance() {
            if (bitLength < bitOffset) {
                bitOffset -= bitLength;
            } else {
                byteIndex += (bitLength - bitOffset + 7) / 8;
                bitOffset = (bitOffset + 32 - bitLength) % 8;
            }
        }
    }

    private boolean extended;

    public EventRecord(boolean extended) {
        super();
        this.extended = extended;
    }

    @Override
    public RavKavObject parseRecord(int elementNumber, byte[] data) {
        RavKavEvent event = new RavKavEvent(elementNumber, extended);

        int bits = 0;
        event.EventVersionNumber = (short) readBitsFromBit(data, bits, 3);
        bits += 3;

        event.EventServiceProvider = (short) readBitsFromBit(data, bits, 8);
        bits += 8;

        event.EventContractPointer = (short) readBitsFromBit(data, bits, 4);
        bits += 4;

        event.EventCode = (short) readBitsFromBit(data, bits, 8);
        bits += 8;

        event.EventDateTimeStamp = toDateMillis(readBitsFromBit(data, bits, 30));
        bits += 30;

        event.EventJourneyInterchange = (short) readBitsFromBit(data, bits, 1);
        bits += 1;

        event.EventDateFirstTimeStamp = toDateMillis(readBitsFromBit(data, bits, 30));
        bits += 30;

        // Provider and version both 0, with the first timestamp equal to toDateMillis(0), mark an
        // empty event, and the parsed header is discarded.
        if (event.EventDateFirstTimeStamp == toDateMillis(0) && event.EventServiceProvider == 0 && event.EventVersionNumber == 0)
            return new RavKavEvent(elementNumber, extended); // "Empty Event"

        for (int i = 0; i < 8; i++) {
            event.EventBestContractPriority[i] = (byte) readBitsFromBit(data, bits, 4);
            bits += 4;
        }

        byte EventFlags = (byte) readBitsFromBit(data, bits, 7);
        bits += 7;

        // Pointers 0 to 8 are kept; 9 to 15 from the 4-bit field become 0.
        if (8 < event.EventContractPointer)
            event.EventContractPointer = 0;

        BitCursor c = new BitCursor();

        // The optional part comes from data[14..28], so data must hold at least 29 bytes; byte
        // index 0 of the copy is data[14].
        byte eventData[] = new byte[15];
        for (int i = 0; i < 15; ++i)
            eventData[i] = data[i + 14];

        // Each set flag bit, from value 1 to 64, reads one field in this order and moves the
        // cursor; a clear bit takes no bits and leaves the field unset.
        if ((EventFlags & 1) == 1) {
            c.bitLength = 16;
            event.EventPlaceStation = (short) readBitsAt(eventData, c.byteIndex, c.bitOffset, c.bitLength);
            c.advance();
        }

        if ((EventFlags & 2) == 2) {
            c.bitLength = 16;
            event.EventLine = (short) readBitsAt(eventData, c.byteIndex, c.bitOffset, c.bitLength);
            c.advance();
        }

        if ((EventFlags & 4) == 4) {
            c.bitLength = 8;
            event.EventEntryValidContracts = (short) readBitsAt(eventData, c.byteIndex, c.bitOffset, c.bitLength);
            c.advance();
        }

        if ((EventFlags & 8) == 8) {
            c.bitLength = 12;
            event.EventRunId = (short) readBitsAt(eventData, c.byteIndex, c.bitOffset, c.bitLength);
            c.advance();
        }

        if ((EventFlags & 16) == 16) {
            c.bitLength = 14;
            event.EventDevice = (short) readBitsAt(eventData, c.byteIndex, c.bitOffset, c.bitLength);
            c.advance();
        }

        // Flag 32 covers 4 bits that are skipped without being stored.
        if ((EventFlags & 32) == 32) {
            c.bitLength = 4;
            c.advance();
        }

        if ((EventFlags & 64) == 64) {
            c.bitLength = 8;
            event.EventInterchangeRights = (short) readBitsAt(eventData, c.byteIndex, c.bitOffset, c.bitLength);
            c.advance();
        }

        // The 3-bit ticket-entry set always follows the flagged fields; only its bits 0 and 1
        // select further fields.
        c.bitLength = 3;
        short TicketEntries = (short) readBitsAt(eventData, c.byteIndex, c.bitOffset, c.bitLength);
        c.advance();

        if ((TicketEntries & 1) == 1) {
            c.bitLength = 10;
            event.EventTicket.RouteSystem = (short) readBitsAt(eventData, c.byteIndex, c.bitOffset, c.bitLength);
            c.advance();

            c.bitLength = 8;
            event.EventTicket.FareCode = (byte) readBitsAt(eventData, c.byteIndex, c.bitOffset, c.bitLength);
            c.advance();

            c.bitLength = 16;
            event.EventTicket.DebitAmount = (short) readBitsAt(eventData, c.byteIndex, c.bitOffset, c.bitLength);
            c.advance();
        }

        if ((TicketEntries & 2) == 2) {
            c.bitLength = 5;
            event.EventPassengersNumber = (short) readBitsAt(eventData, c.byteIndex, c.bitOffset, c.bitLength);
            c.advance();
        }

        // For provider 2 the place is the station minus 7000, so station 7123 gives 123; other
        // providers use the station as is.
        if (event.EventServiceProvider == 2)
            event.EventPlace = (int) event.EventPlaceStation - 7000;
        else
            event.EventPlace = (int) event.EventPlaceStation;

        // Only the low 4 bits of the 8-bit event code are kept.
        event.EventCode &= 0xF;

        return event;
    }

    @Override
    public String getRecordName() {
        if (extended)
            return "EC1D";
        else
            return "441D";
    }

    @Override
    public int getRecordSize() {
        if (extended)
            return 4;
        else
            return 6;
    }

}
