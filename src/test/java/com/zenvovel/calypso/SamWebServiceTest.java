package com.zenvovel.calypso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/** The remote SAM call through the ksoap2 stand-in, against the SAM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SamWebServiceTest {

    @Test
    public void openTransactionWithUnknownTokenIsIncompatible() throws Exception {
        // The service appends ":3322/RemoteSam.asmx" to its host; the stand-in answers on any port.
        SamWebService service = new SamWebService("http://127.0.0.1:" + StandInServer.start(0) + "/sam");
        SamWebService.SoapResult result = service.openTransaction(1, 5, "-1", -1, 123456789L, "0102", "1.10");
        assertTrue(result.success);
        XmlRowParser.Row row = new XmlRowParser().findRow(result.response, 1);
        assertEquals(-1, row.channelId);
        assertEquals("0001", row.inApduPtr);
    }
}
