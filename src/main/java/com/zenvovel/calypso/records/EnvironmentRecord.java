/*
 * Decodes an environment record into a RavKavEnvironment by reading each field at a fixed bit
 * offset. Each offset is the previous offset plus that field's width, and the last field ends at
 * bit 232. Date fields go through toDateMillisSince1997, while parseDate reads the holder birth
 * date from the hex digits of its 32-bit field.
 */
package com.zenvovel.calypso.records;

import com.zenvovel.calypso.rav_kav_objects.RavKavEnvironment;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.sql.Date;
import java.util.Calendar;
import java.util.TimeZone;

public class EnvironmentRecord extends RecordParser {

    /**
     * Reads the first eight characters as year, month and day and returns midnight UTC of that day
     * in milliseconds. Fewer than eight characters return 0, and a non-decimal digit makes
     * Integer.parseInt throw NumberFormatException.
     */
    private long parseDate(String dateString) {
        if (dateString.length() < 8)
            return new Date(0).getTime();

        String year = dateString.substring(0, 4);
        String month = dateString.substring(4, 6);
        String day = dateString.substring(6, 8);

        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.YEAR, Integer.parseInt(year));
        c.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // Cleared as well, because getInstance starts from the current time.
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }

    @Override
    public RavKavObject parseRecord(int elementNumber, byte[] data) {
        // The birth-date field is turned into hex text for parseDate, so 0x19850314 becomes
        // "19850314" and then 14 March 1985. A value with a leading hex digit of 0 gives fewer
        // than eight characters and therefore 0.
        RavKavEnvironment env = new RavKavEnvironment(elementNumber);

        //EnvApplicationVersionNumber
        env.EnvApplicationVersionNumber = (short) readBitsFromBit(data, 0, 3);
        //EnvCountryId
        env.EnvCountryId = (int) readBitsFromBit(data, 3, 12);
        //EnvIssuerId
        env.EnvIssuerId = (short) readBitsFromBit(data, 15, 8);
        //EnvApplicationNo
        env.EnvApplicationNo = readBitsFromBit(data, 23, 26);
        //EnvIssuingDate
        env.EnvIssuingDate = toDateMillisSince1997(readBitsFromBit(data, 49, 14), true);
        //EnvEndDate
        env.EnvEndDate = toDateMillisSince1997(readBitsFromBit(data, 63, 14), true);
        //EnvPayMethod
        env.EnvPayMethod = (short) readBitsFromBit(data, 77, 3);
        //HolderBirthDate
        env.HolderBirthDate = parseDate(Long.toHexString(readBitsFromBit(data, 80, 32)));
        //HolderCompany
        env.HolderCompany = (int) readBitsFromBit(data, 112, 14);
        //HolderCompanyId
        env.HolderCompanyId = readBitsFromBit(data, 126, 30);
        //HolderNumber
        env.HolderNumber = readBitsFromBit(data, 156, 30);
        //HolderProf1Code
        env.HolderProf1Code = (short) readBitsFromBit(data, 186, 6);
        //HolderProf1Date
        env.HolderProf1Date = toDateMillisSince1997(readBitsFromBit(data, 192, 14), true);
        //HolderProf2Code
        env.HolderProf2Code = (short) readBitsFromBit(data, 206, 6);
        //HolderProf2Date
        env.HolderProf2Date = toDateMillisSince1997(readBitsFromBit(data, 212, 14), true);
        //HolderLanguage
        env.HolderLanguage = (short) readBitsFromBit(data, 226, 2);
        //HolderRFU
        env.HolderRFU = (short) readBitsFromBit(data, 228, 4);

        return env;
    }

    @Override
    public String getRecordName() {
        return "3C1D";
    }

    @Override
    public int getRecordSize() {
        return 1;
    }

}
