package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.symevan.mpos.MposHandler;
import com.zenvovel.calypso.RavKavReader;
import com.zenvovel.calypso.rav_kav_objects.RavKavCardNumber;
import com.zenvovel.calypso.rav_kav_objects.RavKavContract;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.util.HexFormat;
import java.util.List;

import org.junit.After;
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
        assertEquals("00026f029000", settings.sendApdu("00A4040008315449432E494341"));
        assertEquals("0154" + "00" + "000d" + "00A4040008315449432E494341", terminal.sent);

        // A reply without the terminal's "00" success status is no answer
        terminal.reply = "01";
        assertNull(settings.sendApdu("00C0000024"));
    }

    /** The terminal's link to the inserted card: 0154, slot, length, APDU -> 00, length, data, status. */
    private static class CardTerminal extends Terminal {
        @Override
        public String transmit(String command) {
            return command.startsWith("0154") ? answer(command.substring(10)) : "00";
        }

        /** The terminal's reply to the APDU: the card's own. */
        String answer(String apdu) {
            byte[] reply = SimulatedCalypsoCard.inserted().transceive(HexFormat.of().parseHex(apdu));
            return String.format("00%04x", reply.length - 2) + HexFormat.of().formatHex(reply);
        }
    }

    private static Settings readingThrough(CardTerminal terminal) throws Exception {
        SimulatedCalypsoCard.insert(SimulatedCalypsoCard.load("stubs/ravkav-card.txt"));
        Settings settings = new Settings();
        settings.swipeHandler = terminal;
        return settings;
    }

    @After
    public void removeCard() {
        SimulatedCalypsoCard.insert(null);
    }

    /** A card read through the terminal, whose bare status word comes back as "00009000". */
    @Test
    public void cardIsReadThroughTheTerminal() throws Exception {
        assertNotNull(new RavKavReader().readCard(readingThrough(new CardTerminal())));
        assertEquals(123456789L, RavKavCardNumber.getCardNumber());
    }

    @Test
    public void recordsWhoseFetchGetsNoAnswerAreLeftUnread() throws Exception {
        Settings settings = readingThrough(new CardTerminal() {
            boolean recordAsked;

            @Override
            String answer(String apdu) {
                if (apdu.startsWith("94B2")) { // a record read answered by a bare status word, so its data is fetched
                    recordAsked = true;
                    return "00" + "0000" + "9000";
                }
                return recordAsked && apdu.equals("00C0000024") ? "01" : super.answer(apdu);
            }
        });
        List<RavKavObject> read = new RavKavReader().readCard(settings);
        assertTrue(read.get(0) instanceof RavKavCardNumber);
        assertTrue(read.stream().noneMatch(record -> record instanceof RavKavContract));
    }

    @Test
    public void cardWithoutTheApplicationIsNotRead() throws Exception {
        Settings settings = readingThrough(new CardTerminal() {
            @Override
            String answer(String apdu) {
                return apdu.startsWith("00A404") ? "00" + "0002" + "6a82" : super.answer(apdu); // application not found
            }
        });
        assertNull(new RavKavReader().readCard(settings));
    }

    @Test
    public void terminalAnswerIsKeptForTheWaitingTransmit() {
        MposHandler handler = new MposHandler();
        handler.notifyData("9000");
        assertEquals("9000", handler.loadValue());
    }
}
