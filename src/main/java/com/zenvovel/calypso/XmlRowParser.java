/*
 * Pulls one ROW element out of an XML string and copies four of its attributes into a Row. findRow
 * walks every start tag, lets readRow fill the Row only when the tag is ROW, and counts those
 * matches until it reaches the requested one. Any parse or conversion error is logged and gives
 * null.
 */
package com.zenvovel.calypso;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlRowParser {
    public class Row {
        public int channelId;
        public String fDate;
        public int inApduLength;
        public String inApduPtr;
    }

    private static void logParseError(String errorName, Exception e) {
        Log.e("XML Parser",errorName + e.getMessage());
    }

    /**
     * Tag names compare case-sensitively. A missing ChannelID or inApduLength attribute makes
     * parseInt throw, which findRow turns into a null result.
     */
    private void readRow(XmlPullParser parser, Row row) {
        if (!parser.getName().contentEquals("ROW")) { return; }
        row.channelId = Integer.parseInt(parser.getAttributeValue(null, "ChannelID"));
        row.fDate = parser.getAttributeValue(null, "FDate");
        row.inApduLength = Integer.parseInt(parser.getAttributeValue(null, "inApduLength"));
        row.inApduPtr = parser.getAttributeValue(null, "inApduPtr");
    }

    public Row findRow(String xml, int rowNumber) {
        Row returnedRow = new Row();
        Row exceptionResult = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            int currentRow = 0;

            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType) {
                    case XmlPullParser.START_TAG:
                        // channelId -2 marks whether readRow matched, so a ROW whose ChannelID is
                        // itself -2 is not counted. rowNumber counts from 1. With fewer ROWs, the
                        // returned Row has channelId -2 but keeps the other fields of the last ROW
                        // read.
                        returnedRow.channelId = -2;
                        readRow(xpp, returnedRow);
                        if (returnedRow.channelId != -2) { currentRow++; }
                        if (currentRow == rowNumber) { return returnedRow; }
                        returnedRow.channelId = -2;
                        break;
                }
                eventType = xpp.next();
            }
            return returnedRow;
        } catch (XmlPullParserException e) {
            logParseError("XmlPullParserException", e);
            return exceptionResult;
        } catch (IOException e) {
            logParseError("IOException", e);
            return exceptionResult;
        } catch (Exception e) {
            logParseError("Exception", e);
            return exceptionResult;
        }
    }
}
