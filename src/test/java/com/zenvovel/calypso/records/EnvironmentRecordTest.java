/*
 * Checks that EnvironmentRecord decodes each field from its bit offset in a 29-byte record. The
 * test packs known values with put, parses the record as record 1, and compares every field of the
 * resulting RavKavEnvironment.
 */
package com.zenvovel.calypso.records;

import static org.junit.Assert.assertEquals;

import com.zenvovel.calypso.rav_kav_objects.RavKavEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentRecordTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long JAN_1_1997 = 852076800000L;

    /** Writes value into a 29-byte record, len bits from bit (MSB of byte 0 first). */
    private static void put(byte[] record, int bit, int len, long value) {
        for (int i = 0; i < len; i++) {
            if (((value >> (len - 1 - i)) & 1) != 0) {
                int at = bit + i;
                record[at / 8] |= (byte) (0x80 >> (at % 8));
            }
        }
    }

    @Test
    public void parsesFieldsAtTheirBitOffsets() {
        byte[] record = new byte[29];
        put(record, 0, 3, 1);
        put(record, 3, 12, 376);
        put(record, 15, 8, 2);
        put(record, 23, 26, 12345678);
        put(record, 49, 14, 100);
        put(record, 63, 14, 5000);
        put(record, 80, 32, 0x19900215L);
        put(record, 186, 6, 10);

        RavKavEnvironment env = (RavKavEnvironment) new EnvironmentRecord().parseRecord(1, record);

        assertEquals(1, env.EnvApplicationVersionNumber);
        assertEquals(376, env.EnvCountryId);
        assertEquals(2, env.EnvIssuerId);
        assertEquals(12345678L, env.EnvApplicationNo);
        // Both dates are day counts from JAN_1_1997, so the expected value is that base plus the
        // count times DAY in milliseconds.
        assertEquals(JAN_1_1997 + 100 * DAY, env.EnvIssuingDate);
        assertEquals(JAN_1_1997 + 5000 * DAY, env.EnvEndDate);
        assertEquals(635040000000L, env.HolderBirthDate);
        assertEquals(10, env.HolderProf1Code);
    }
}
