package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zenvovel.calypso.RavKavReader;
import com.zenvovel.calypso.rav_kav_objects.RavKavCardNumber;

import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import simcard.SimulatedCalypsoCard;

@RunWith(RobolectricTestRunner.class)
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

    /** A card read through the terminal, whose bare status word comes back as "00009000". */
    @Test
    public void cardIsReadThroughTheTerminal() throws Exception {
        SimulatedCalypsoCard.insert(SimulatedCalypsoCard.load("stubs/ravkav-card.txt"));
        Settings settings = new Settings();
        settings.swipeHandler = new Terminal() {
            @Override
            public String transmit(String command) { // 0154, slot, length, APDU -> 00, length, data, status
                if (!command.startsWith("0154")) return "00";
                byte[] reply = SimulatedCalypsoCard.inserted().transceive(HexFormat.of().parseHex(command.substring(10)));
                return String.format("00%04x", reply.length - 2) + HexFormat.of().formatHex(reply);
            }
        };
        assertNotNull(new RavKavReader().readCard(settings));
        assertEquals(123456789L, RavKavCardNumber.getCardNumber());
        SimulatedCalypsoCard.insert(null);
    }
}
