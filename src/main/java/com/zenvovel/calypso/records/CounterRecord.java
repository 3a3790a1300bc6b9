/*
 * Decodes a counter record into a RavKavCounter of nine counters, each a 3-byte big-endian value
 * read in order.
 */
package com.zenvovel.calypso.records;

import com.zenvovel.calypso.rav_kav_objects.RavKavCounter;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.nio.ByteBuffer;

public class CounterRecord extends RecordParser {

    @Override
    public RavKavObject parseRecord(int elementNumber, byte[] data) {
        RavKavCounter counter = new RavKavCounter(elementNumber);
        counter.clearCounters();
        int i;
        for (i = 0; i < 9; ++i) {
            // A zero high byte widens three bytes to an int, so 01 02 03 gives 66051; data needs
            // 27 bytes.
            byte dataCounter[] = {0, data[3 * i], data[3 * i + 1], data[3 * i + 2]};
            counter.addCounter(ByteBuffer.wrap(dataCounter).getInt());
        }
        return counter;
    }

    @Override
    public String getRecordName() {
        return "CC1D";
    }

    @Override
    public int getRecordSize() {
        return 1;
    }

}
