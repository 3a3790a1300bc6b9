/*
 * Decodes one bit-packed contract record into a RavKavContract, using a running bit cursor that
 * each field read advances by that field's width. A fixed header and a 9-bit presence set come
 * first, followed by the optional fields it selects. Then comes a loop of 4-bit tagged elements
 * that fill sorted or first-free slot arrays on the contract. After parsing, ticket type,
 * Predefined, EttCode and Area are derived and dates are converted. When no end date is stored,
 * one is computed from the start date and the raw validity duration.
 */
package com.zenvovel.calypso.records;

import com.zenvovel.calypso.rav_kav_objects.RavKavContract;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.util.Calendar;
import java.util.Date;

public class ContractRecord extends RecordParser {

    /**
     * Counts set bits with a parallel sum that adds neighbouring groups of 1, 2, 4, 8 and 16 bits,
     * so only the low 32 bits of the argument contribute. Example: 0b1011 becomes 0b0110 after the
     * first step (pair counts 1 and 2), then 3.
     */
    private int BitCount(long bithack) {
        bithack = ((bithack & 0xAAAAAAAAL) >> 1) + (bithack & 0x55555555);
        bithack = ((bithack & 0xCCCCCCCCL) >> 2) + (bithack & 0x33333333);
        bithack = ((bithack & 0xF0F0F0F0L) >> 4) + (bithack & 0x0F0F0F0F);
        bithack = ((bithack & 0xFF00FF00L) >> 8) + (bithack & 0x00FF00FF);
        return (int) (((bithack & 0xFFFF0000L) >> 16) + (bithack & 0x0000FFFF));
    }

    /**
     * Every optional or tagged field must advance bits by exactly the width it reads, or every
     * later field is read from the wrong position.
     */
    @Override
    public RavKavObject parseRecord(int elementNumber, byte[] data) {
        RavKavContract contract = new RavKavContract(elementNumber);
        short flags;

        int bits = 0;
        contract.ContractVersion_Number = (short) readBitsFromBit(data, bits, 3);
        bits += 3;

        // Only version 0 is decoded; any other version returns a fresh contract for the same
        // element number, so none of the fields read so far are kept.
        if (contract.ContractVersion_Number != 0)
            return new RavKavContract(elementNumber);

        contract.ContractValidityStartDate = readBitsFromBit(data, bits, 14);
        bits += 14;

        contract.ContractProvider = (short) readBitsFromBit(data, bits, 8);
        bits += 8;

        contract.ContractTariffUsage = (short) readBitsFromBit(data, bits, 2);
        bits += 2;

        contract.ContractTariffCounter = (short) readBitsFromBit(data, bits, 3);
        bits += 3;

        contract.ContractTariff = (short) readBitsFromBit(data, bits, 6);
        bits += 6;

        contract.ContractSaleDate = readBitsFromBit(data, bits, 14);
        bits += 14;

        contract.ContractSaleDevice = (int) readBitsFromBit(data, bits, 12);
        bits += 12;

        contract.ContractSaleNumberDaily = (int) readBitsFromBit(data, bits, 10);
        bits += 10;

        contract.ContractJourneyInterchanges = (short) readBitsFromBit(data, bits, 1);
        bits += 1;

        // Nine presence bits, tested from value 1 up to 256; each set bit adds one optional field
        // in that order, and a clear bit stores 0, except for the end date.
        flags = (short) readBitsFromBit(data, bits, 9);
        bits += 9;

        if ((flags & 1) == 1) {
            contract.ContractRestirctTimeCode = (short) readBitsFromBit(data, bits, 5);
            bits += 5;
        } else
            contract.ContractRestirctTimeCode = 0;

        if ((flags & 2) == 2) {
            contract.ContractRestirctCode = (short) readBitsFromBit(data, bits, 5);
            bits += 5;
        } else
            contract.ContractRestirctCode = 0;

        if ((flags & 4) == 4) {
            contract.ContractRestirctDuration = (short) readBitsFromBit(data, bits, 6);
            bits += 6;
        } else
            contract.ContractRestirctDuration = 0;

        if ((flags & 8) == 8) {
            contract.ContractValidityEndDate = readBitsFromBit(data, bits, 14);
            bits += 14;
        } else
            contract.ContractValidityEndDate = 0x3fff;

        if ((flags & 16) == 16) {
            contract.ContractValidityDuration = (int) readBitsFromBit(data, bits, 8);
            // A stored 0 becomes 192, which the fallback splits into unit 192 >> 6 = 3 and count
            // 192 & 0x3F = 0.
            if (contract.ContractValidityDuration == 0)
                contract.ContractValidityDuration = 192;
            bits += 8;
        } else
            contract.ContractValidityDuration = 0;

        if ((flags & 32) == 32) {
            contract.ContractPeriodJourneys = (short) readBitsFromBit(data, bits, 8);
            bits += 8;
        } else
            contract.ContractPeriodJourneys = 0;

        if ((flags & 64) == 64) {
            contract.ContractCustomerProfile = (short) readBitsFromBit(data, bits, 6);
            bits += 6;
        } else
            contract.ContractCustomerProfile = 0;

        if ((flags & 128) == 128) {
            contract.ContractPassengersNumber = (short) readBitsFromBit(data, bits, 5);
            bits += 5;
        } else
            contract.ContractPassengersNumber = 0;

        if ((flags & 256) == 256) {
            contract.ContractUserInfo = readBitsFromBit(data, bits, 32);
            bits += 32;
        } else
            contract.ContractUserInfo = 0;

        // Index of the next free Valid_Fare_Codes slot, shared by every tag-1 element in the loop.
        int currentValidZone = 0;
        short elementId;
        // Reads 4-bit element tags until tag 15 or until the cursor reaches bit 232. A tag with no
        // case (12, 13) consumes only its 4 tag bits.
        while (bits < 232) {
            elementId = (short) readBitsFromBit(data, bits, 4);
            bits += 4;
            switch (elementId) {
                case 0: // Valid Zones
                    long _Valid_Zones = readBitsFromBit(data, bits, 22);
                    bits += 22;
                    // Only the low 12 bits of the 22-bit zone field are counted, so 0b101 adds 2;
                    // each tag-0 element adds to the running Contract_Spatial_Span.
                    contract.Contract_Spatial_Span += BitCount(_Valid_Zones & 0b111111111111);
                    // Keeps the list in descending order: an empty slot takes the value and stops,
                    // and a smaller occupant is swapped out and carried to the next slot. Example:
                    // [9, 5, 0] with 7 gives [9, 7, 5]. When all slots are full, the carried
                    // smallest value is dropped, and an equal value lands after its twin.
                    for (int i = 0; i < RavKavContract.MAX_CD_VALID_ZONE_RECODES; i++)
                    {
                        if (0 == contract.Extended_Valid_Zones[i]) {
                            contract.Extended_Valid_Zones[i] = _Valid_Zones;
                            break;
                        } else if (contract.Extended_Valid_Zones[i] < _Valid_Zones) {
                            long temp = contract.Extended_Valid_Zones[i];
                            contract.Extended_Valid_Zones[i] = _Valid_Zones;
                            _Valid_Zones = temp;
                        }
                    }
                    break;
                case 1: // Valid Fare Codes
                    long _Valid_Fare_Code = readBitsFromBit(data, bits, 18);
                    bits += 18;
                    // Valid_Fare_Codes gets only the low 8 bits of each code, in read order, until
                    // its slots run out; the full 18-bit value goes to the sorted extended list.
                    if (currentValidZone < contract.Valid_Fare_Codes.length)
                        contract.Valid_Fare_Codes[currentValidZone++] = (int) (_Valid_Fare_Code & 0xFF) ;
                    // Same descending insertion as the zone list, so slot 0 ends up holding the
                    // largest code, which Area uses after the loop.
                    for (int i = 0; i < RavKavContract.MAX_CD_VALID_FARE_CODES; i++) {
                        if (0 == contract.Extended_Valid_Fare_Codes[i]) {
                            contract.Extended_Valid_Fare_Codes[i] = _Valid_Fare_Code;
                            break;
                        } else if (contract.Extended_Valid_Fare_Codes[i] < _Valid_Fare_Code) {
                            long temp = contract.Extended_Valid_Fare_Codes[i];
                            contract.Extended_Valid_Fare_Codes[i] = _Valid_Fare_Code;
                            _Valid_Fare_Code = temp;
                        }
                    }
                    break;
                case 2: // Valid Lines
                    // A 4-bit count, so at most 15 lines of 16 bits follow; every line is consumed
                    // even when no free slot is left.
                    short len = (short) readBitsFromBit(data, bits, 4);
                    bits += 4;
                    int j;
                    for (int i = 0; i < len; i++) {
                        long _ValidLines = readBitsFromBit(data, bits, 16);
                        bits += 16;
                        // Lines take the first zero slot in read order, without sorting.
                        for (j = 0; j < RavKavContract.MAX_CD_VALID_LINES; j++) {
                            if (contract.ValidLines[j] == 0) {
                                contract.ValidLines[j] = (int) _ValidLines;
                                break;
                            }
                        }
                    }
                    break;
                case 3: // Valid Ride
                    long data_cont = readBitsFromBit(data, bits, 32);
                    bits += 32;
                    // Bits 8..15 give the start station and bits 0..7 the end station; the full
                    // 32-bit value is kept only in Extended_Valid_Rides.
                    contract.ContractValidity_StartStation = (data_cont >> 8) & 0xFF;
                    contract.ContractValidity_EndStation = data_cont & 0xFF;
                    // First free slot only, with no ordering; a ride is dropped when all slots are
                    // taken.
                    for (int i = 0; i < RavKavContract.MAX_CD_RIDE_IDS; i++) {
                        if (0 == contract.Extended_Valid_Rides[i]) {
                            contract.Extended_Valid_Rides[i] = data_cont;
                            break;
                        }
                    }
                    break;
                case 4: // Valid Ride, lines Orig Dest
                    long data_cont_lines = readBitsFromBit(data, bits, 32);
                    long swapped;
                    bits += 32;
                    long _RunType = readBitsFromBit(data, bits, 4);
                    bits += 4;
                    // Descending insertion keyed on the 32-bit value, with the run type swapped
                    // along so that each pair stays aligned across the two parallel arrays.
                    for (int i = 0; i < RavKavContract.MAX_CD_RIDE_AND_RUN_TYPES; ++i) {
                        if (0 == contract.Extended_Valid_Ride_And_RunType__Line_Org_Dest[i]) {
                            contract.Extended_Valid_Ride_And_RunType__Line_Org_Dest[i] = data_cont_lines;
                            contract.Extended_Valid_Ride_And_RunType__RunType[i] = (short) _RunType;
                            break;
                        } else if (contract.Extended_Valid_Ride_And_RunType__Line_Org_Dest[i] < data_cont_lines) {
                            swapped = contract.Extended_Valid_Ride_And_RunType__Line_Org_Dest[i];
                            contract.Extended_Valid_Ride_And_RunType__Line_Org_Dest[i] = data_cont_lines;
                            data_cont_lines = swapped;

                            swapped = contract.Extended_Valid_Ride_And_RunType__RunType[i];
                            contract.Extended_Valid_Ride_And_RunType__RunType[i] = (short) _RunType;
                            _RunType = swapped;
                        }
                    }
                    break;
                case 5: // Valid Ride, runId
                    long data_cont_lines_runid = readBitsFromBit(data, bits, 32);
                    bits += 32;
                    long _RunId = readBitsFromBit(data, bits, 4);
                    bits += 4;
                    // Same paired descending insertion as tag 4, with the 4-bit run id travelling
                    // with its key.
                    for (int i = 0; i < RavKavContract.MAX_CD_RIDE_AND_RUN_IDS; ++i) {
                        if (0 == contract.Extended_Valid_Ride_And_RunID__Line_Org_Dest[i]) {
                            contract.Extended_Valid_Ride_And_RunID__Line_Org_Dest[i] = data_cont_lines_runid;
                            contract.Extended_Valid_Ride_And_RunID__RunId[i] = (int) _RunId;
                            break;
                        } else if (contract.Extended_Valid_Ride_And_RunID__Line_Org_Dest[i] < data_cont_lines_runid) {
                            swapped = contract.Extended_Valid_Ride_And_RunID__Line_Org_Dest[i];
                            contract.Extended_Valid_Ride_And_RunID__Line_Org_Dest[i] = data_cont_lines_runid;
                            data_cont_lines_runid = swapped;

                            swapped = contract.Extended_Valid_Ride_And_RunID__RunId[i];
                            contract.Extended_Valid_Ride_And_RunID__RunId[i] = (int) _RunId;
                            _RunId = swapped;
                        }
                    }
                    break;
                case 6: // ride/run/seat
                    long _RLineNumber;
                    long _Station;
                    // k picks the slot to write: 0 when slot 0 is empty, otherwise 1, unless the
                    // test below moves slot 0 down.
                    short k = 0;
                    if (0 != contract.Extended_Ride_Run_And_Seat__Line[0])
                        k = 1;
                    _RLineNumber = readBitsFromBit(data, bits, 16);
                    bits += 16;
                    _Station = readBitsFromBit(data, bits, 28);
                    bits += 28;
                    // Slot 0 moves to slot 1 and the new entry takes slot 0 when its line is
                    // greater, or equal with a smaller run id. Otherwise a second entry lands in
                    // slot 1 and replaces whatever was there.
                    if (((0 != k) && _RLineNumber > contract.Extended_Ride_Run_And_Seat__Line[0])
                            || (_RLineNumber == contract.Extended_Ride_Run_And_Seat__Line[0] && contract.Extended_Ride_Run_And_Seat__Run_ID[0] > (_Station & 0xFFF))) {
                        contract.Extended_Ride_Run_And_Seat__Line[1] = contract.Extended_Ride_Run_And_Seat__Line[0];
                        contract.Extended_Ride_Run_And_Seat__Origin[1] = contract.Extended_Ride_Run_And_Seat__Origin[0];
                        contract.Extended_Ride_Run_And_Seat__Destination[1] = contract.Extended_Ride_Run_And_Seat__Destination[0];
                        contract.Extended_Ride_Run_And_Seat__Run_ID[1] = contract.Extended_Ride_Run_And_Seat__Run_ID[0];
                        contract.Extended_Ride_Run_And_Seat__Coach[1] = contract.Extended_Ride_Run_And_Seat__Coach[0];
                        contract.Extended_Ride_Run_And_Seat__Seat[1] = contract.Extended_Ride_Run_And_Seat__Seat[0];
                        k = 0;
                    }
                    contract.Extended_Ride_Run_And_Seat__Line[k] = (int) _RLineNumber;
                    // The 28-bit value splits into origin (bits 20..27), destination (bits 12..19)
                    // and run id (bits 0..11).
                    contract.Extended_Ride_Run_And_Seat__Origin[k] = (short) (_Station >> 20);
                    long destination = (_Station >> 12) & 0xFF;
                    contract.Extended_Ride_Run_And_Seat__Destination[k] = destination;
                    contract.Extended_Ride_Run_And_Seat__Run_ID[k] = _Station & 0xFFF;
                    // A tag-6 element marks the contract valid here and now and overrides any end
                    // station set by tag 3; the default ticket-type case below clears the flag
                    // again.
                    contract.ContractValid_Here_And_Now = 1;
                    contract.ContractValidity_EndStation = destination;
                    // Reuses _RLineNumber for an 11-bit field: coach is the top 4 bits and seat
                    // the low 7, so 645 gives coach 5 and seat 5.
                    _RLineNumber = readBitsFromBit(data, bits, 11);
                    bits += 11;
                    contract.Extended_Ride_Run_And_Seat__Coach[k] = (short) (_RLineNumber >> 7);
                    contract.Extended_Ride_Run_And_Seat__Seat[k] = (short) (_RLineNumber & 0x7F);
                    break;
                // Two 22-bit values are read and discarded only to move the cursor past this
                // element.
                case 7:

                    readBitsFromBit(data, bits, 22);
                    bits += 22;

                    readBitsFromBit(data, bits, 22);
                    bits += 22;
                    break;
                case 8: // Parking data
                    // The 6-bit length sets the skipped payload to 12 + length bits, so length 20
                    // skips 32 bits; only the length is kept.
                    short length = (short) readBitsFromBit(data, bits, 6);
                    bits += 6;
                    contract.Extended_ParkingDataLength1 = length;

                    readBitsFromBit(data, bits, 12 + length);
                    bits += 12 + length;

                    break;
                case 9: // ETT number
                    long _Contract_Ett = readBitsFromBit(data, bits, 14);
                    bits += 14;
                    // ContractEtt keeps the top 3 bits of the 14-bit value, so 3077 gives 1; the
                    // whole value goes into the descending SpatialContractId list.
                    contract.ContractEtt = (short) (_Contract_Ett >> 11);
                    for (int i = 0; i < RavKavContract.MAX_CD_CONTRACT_IDS; i++) {
                        if (contract.SpatialContractId[i] == 0) {
                            contract.SpatialContractId[i] = (int) _Contract_Ett;
                            break;
                        } else if (contract.SpatialContractId[i] < _Contract_Ett) {
                            long temp = contract.SpatialContractId[i];
                            contract.SpatialContractId[i] = (int) _Contract_Ett;
                            _Contract_Ett = temp;
                        }
                    }
                    break;
                case 10:
                    // A 4-bit count of 10-bit entries, all read and discarded.
                    short numEvents = (short) readBitsFromBit(data, bits, 4);
                    bits += 4;
                    while (numEvents > 0) {
                        readBitsFromBit(data, bits, 10);
                        bits += 10;
                        --numEvents;
                    }
                    break;
                // Three fixed fields of 10, 3 and 8 bits are skipped.
                case 11:
                    readBitsFromBit(data, bits, 10);
                    bits += 10;
                    readBitsFromBit(data, bits, 3);
                    bits += 3;
                    readBitsFromBit(data, bits, 8);
                    bits += 8;
                    break;
                case 14:
                    // Same length-prefixed skip as tag 8, without keeping the length.
                    short lengthcom = (short) readBitsFromBit(data, bits, 6);
                    bits += 6;
                    readBitsFromBit(data, bits, 12 + lengthcom);
                    bits += 12 + lengthcom;
                    break;
            }
            // Tag 15 ends the element list before the cursor reaches 232.
            if (15 == elementId)
                break;
        }

        // Ticket type comes from the 3-bit tariff counter. 0 gives 2; 1 or 2 give 4 when
        // ContractPeriodJourneys is set and 1 otherwise; 3 gives 3; 4 to 7 give 1 and clear
        // ContractValid_Here_And_Now.
        switch (contract.ContractTariffCounter) {
            case 0:
                contract.Contract_Ticket_Type = 2;
                break;
            case 1:
            case 2:
                if (contract.ContractPeriodJourneys != 0)
                    contract.Contract_Ticket_Type = 4;
                else
                    contract.Contract_Ticket_Type = 1;
                break;
            case 3:
                contract.Contract_Ticket_Type = 3;
                break;
            default:
                contract.Contract_Ticket_Type = 1;
                contract.ContractValid_Here_And_Now = 0;
                break;
        }

        // The start date is stored inverted, so its 14-bit complement is taken: a raw 0x3FF0
        // becomes 0x000F (15).
        contract.ContractValidityStartDate = ~contract.ContractValidityStartDate & 0x3FFFL;

        // raw_period keeps the full 8-bit duration for the end-date fallback, because the stored
        // field is cut to its low 6 bits on the next line.
        int raw_period = contract.ContractValidityDuration;
        contract.ContractValidityDuration = contract.ContractValidityDuration & 0x3F;

        // Both values come from slot 0, the largest SpatialContractId: Predefined is its low 11
        // bits, and EttCode is its top bits plus ten times the tariff. Example: 3077 with tariff 4
        // gives Predefined 1029 and EttCode 1 + 40 = 41.
        contract.Predefined = contract.SpatialContractId[0] & (0x7FF);
        contract.EttCode = (contract.SpatialContractId[0] >> 11) + contract.ContractTariff * 10;

        // Area takes the bits above the low 8 of the largest extended fare code; Valid_Fare_Codes
        // holds those low 8.
        contract.Area = contract.Extended_Valid_Fare_Codes[0] >> 8;

        // The raw 14-bit end date is saved because the absence test below must run on it, not on
        // the converted value.
        long pValid_P_end = contract.ContractValidityEndDate;
        contract.ContractValidityStartDate = toDateMillisSince1997(contract.ContractValidityStartDate, true);
        contract.ContractValidityEndDate = toDateMillisSince1997(contract.ContractValidityEndDate, true);
        contract.ContractSaleDate = toDateMillisSince1997(contract.ContractSaleDate, true);
        // The start date in seconds, the unit to which the week, day and half-hour arithmetic
        // below adds.
        long _ValidP_start = toSecondsSince1997(contract.ContractValidityStartDate);

        if (pValid_P_end == 0 || pValid_P_end == 0x3FFF) { // contract_Validity_End_Date unassigned?
            // Only a positive raw duration yields a computed end date; otherwise the converted
            // absent value is left in place.
            if (raw_period > 0) {
                // The top two bits of raw_period pick the unit and the low six give the count:
                // 0x47 (71) means unit 1, weeks, with count 7.
                switch (raw_period >> 6) {
                    case 0: // months
                        // Months are added on calendar fields in the default time zone, carrying
                        // into the year: month 11 plus 3 gives month 2 of the next year. The day
                        // of month is kept, so an out-of-range day rolls forward because Calendar
                        // is lenient by default, and the time is set to midnight.
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date(toDateMillis(_ValidP_start)));
                        long year = c.get(Calendar.YEAR);
                        long month = c.get(Calendar.MONTH) + 1;
                        long dayofmonth = c.get(Calendar.DAY_OF_MONTH);

                        month = month + (raw_period & 0x3F);
                        while (month > 12) {
                            month -= 12;
                            year++;
                        }

                        c.setTime(new Date());
                        c.set(Calendar.YEAR, (int) year);
                        c.set(Calendar.MONTH, ((int) month) - 1);
                        c.set(Calendar.DAY_OF_MONTH, (int) dayofmonth);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        contract.ContractValidityEndDate = toSecondsSince1997(c.getTimeInMillis());
                        break;
                    case 1:// Week
                        // Start plus the whole span minus 1, then the decrement takes off one more
                        // second, so 2 weeks end 1209600 - 2 seconds after the start; the day and
                        // half-hour cases follow the same pattern.
                        contract.ContractValidityEndDate = _ValidP_start + (raw_period & 0x3F) * 7 * 86400 - 1;
                        contract.ContractValidityEndDate--;
                        break;
                    case 2: // Day
                        contract.ContractValidityEndDate = _ValidP_start + (raw_period & 0x3F) * 86400 - 1;
                        contract.ContractValidityEndDate--;
                        break;
                    case 3: // half-hours
                        contract.ContractValidityEndDate = _ValidP_start + (raw_period & 0x3F) * 1800 - 1;
                        contract.ContractValidityEndDate--;
                        break;
                    default:
                        contract.ContractValidityEndDate = _ValidP_start;
                }
                // Each branch yields seconds, which go through the same toDateMillis conversion
                // used on the start seconds above.
                contract.ContractValidityEndDate = toDateMillis(contract.ContractValidityEndDate);
            }
        }
        return contract;
    }

    @Override
    public String getRecordName() {
        return "4C1D";
    }

    @Override
    public int getRecordSize() {
        return 8;
    }

}
