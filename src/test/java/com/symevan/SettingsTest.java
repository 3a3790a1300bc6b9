package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SettingsTest {

    /** The terminal's link: answers each command with the set reply and keeps what was sent. */
    private static class Terminal extends SwipeHandler {
        String sent;
        String reply;

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public String transmit(String command) {
            sent = command;
            return reply;
        }
    }

    @Test
    public void apduGoesOutFramedAndComesBackAsLengthDataAndStatus() {
        Settings settings = new Settings();
        Terminal terminal = new Terminal();
        settings.swipeHandler = terminal;

        // As CalypsoTransport.transceiveSymevan sends SELECT: command 0154, slot 00, 2-byte length
        terminal.reply = "00" + "0002" + "6f02" + "9000";
        assertEquals("00026f029000", settings.a("00A4040008315449432E494341"));
        assertEquals("0154" + "00" + "000d" + "00A4040008315449432E494341", terminal.sent);

        // A reply without the terminal's "00" success status is no answer
        terminal.reply = "01";
        assertNull(settings.a("00C0000024"));
    }
}
