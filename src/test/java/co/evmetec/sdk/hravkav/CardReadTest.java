/*
 * Checks that a Rav-Kav card read by RavKavReader over three transports (phone NFC IsoDep, an ACS
 * USB Reader and a Topwise POS RF card) yields the same CardData from RavKavParser.toBundle.
 * card() loads a simulated card and inserts it as the one the simulated transports answer from,
 * and removeCard clears it after each test. assertCardShown parcels the bundle first, so values
 * are checked as they arrive after crossing a Parcel. Two tests overwrite contract record 0x4C:
 * one that cannot parse must throw, and one with optional fields must keep its later share code.
 */
package co.evmetec.sdk.hravkav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcel;

import com.acs.smartcard.Reader;
import com.topwise.cloudpos.aidl.rfcard.AidlRFCard;
import com.zenvovel.calypso.RavKavReader;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;

import simcard.SimulatedCalypsoCard;
import simcard.SimulatedTopwiseDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimulatedIsoDep.class)
public class CardReadTest {
    /**
     * Long, so products such as 12000 * DAY (over 10^12 ms) are computed without int overflow.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Base instant to which card day counts are added: expected dates are JAN_1_1997 + days * DAY.
     */
    private static final long JAN_1_1997 = 852076800000L;
    private static final long SERIAL = 123456789L;
    /**
     * Day 10000 plus one hour, in seconds: 10000 * 86400 + 3600 = 864,003,600; multiplied by 1000
     * for milliseconds when compared.
     */
    private static final long EVENT_SECONDS = 10000L * 86400 + 3600;

    /**
     * The card of stubs/ravkav-card.txt: a monthly pass (ETT 20) and stored value (ETT 60, counter
     * 25.00); or that card with a third contract whose ETT code (3) does not parse.
     */
    private static SimulatedCalypsoCard card(boolean badContract) throws IOException {
        SimulatedCalypsoCard card = SimulatedCalypsoCard.load("stubs/ravkav-card.txt");
        // Overwrites record 0x4C with the contract whose ETT code does not parse.
        if (badContract) card.record(0x4C, "0E6B818008C9C190010025800000000000000000000000000000000000");
        // Must run before readCard, since the transports answer from the inserted card.
        SimulatedCalypsoCard.insert(card);
        return card;
    }

    /**
     * Writes the bundle to a Parcel and reads it back, so CardData's Parcelable write and read are
     * both exercised; setDataPosition(0) rewinds before reading, and CardData's class loader is
     * needed to rebuild it.
     */
    private static CardData parcelled(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle copy = parcel.readBundle(CardData.class.getClassLoader());
        parcel.recycle();
        return copy.getParcelable("hRavkavCard");
    }

    private static void assertCardShown(ArrayList<RavKavObject> objects) throws Exception {
        CardData card = parcelled(RavKavParser.toBundle(objects));
        assertEquals(SERIAL, card.cardNumber);
        assertTrue(card.valid);
        assertEquals(JAN_1_1997 + 12000 * DAY, card.date.getTime());
        // Only the monthly pass and the stored-value contract; the card holds no third contract
        // here.
        assertEquals(2, card.contracts.size());

        TransferContract monthly = card.contracts.get(0);
        // ETT 20 is split into its digits: ettA 2, ettB 0 (and ETT 60 gives ettA 6 below).
        assertEquals(2, monthly.ettA);
        assertEquals(0, monthly.ettB);
        assertEquals(JAN_1_1997 + 10000 * DAY, monthly.startDate);
        assertEquals(JAN_1_1997 + 10030 * DAY, monthly.endDate);
        assertTrue(RavKavParser.hasEvent(monthly));
        assertEquals(13, monthly.event.eventCode);
        assertEquals(1, monthly.event.eventContractPointer);
        assertEquals(4090, monthly.event.eventDevice);
        assertEquals(JAN_1_1997 + EVENT_SECONDS * 1000, monthly.event.eventTime);

        TransferContract storedValue = card.contracts.get(1);
        assertEquals(6, storedValue.ettA);
        assertEquals(2, storedValue.event.eventContractPointer);
        Context context = RuntimeEnvironment.getApplication();
        // The counter 25.00 is formatted with the app's resources into a whole-shekel text.
        assertEquals("₪25", RavKavParser.getCounterText(context, storedValue));
    }

    @After
    public void removeCard() {
        // Clearing the inserted card keeps one test's card from answering the next test's reads.
        SimulatedCalypsoCard.insert(null);
    }

    @Test
    public void phoneNfcReadIsParsedForTheScreens() throws Exception {
        ArrayList<RavKavObject> objects = new RavKavReader().readCard(ShadowSimulatedIsoDep.tagFor(card(false)));
        assertCardShown(objects);
    }

    @Test
    public void contractThatDoesNotParseMakesTheCardInvalid() throws Exception {
        ArrayList<RavKavObject> objects = new RavKavReader().readCard(ShadowSimulatedIsoDep.tagFor(card(true)));
        // The unparsable contract makes toBundle throw rather than return a bundle without it.
        assertThrows(RavKavParser.ContractException.class, () -> RavKavParser.toBundle(objects));
    }

    @Test
    public void contractWithItsFirstFourOptionalFieldsKeepsItsLaterElements() throws Exception {
        // a monthly pass whose bitmap is 15 (restrictions and end date), with a fare code and
        // then the ETT element that carries share code 141
        SimulatedCalypsoCard card = card(false).record(0x4C, "0C77818029C3C1900103C000272E102802408DF0000000000000000000");
        CardData data = parcelled(RavKavParser.toBundle(new RavKavReader().readCard(ShadowSimulatedIsoDep.tagFor(card))));
        // The edited record comes out as the third contract, index 2.
        assertEquals(141, data.contracts.get(2).shareCode);
    }

    @Test
    public void usbReaderReadIsParsedForTheScreens() throws Exception {
        card(false);
        // The reader is built on the app's UsbManager; the card inserted by card(false) is the one
        // its read is checked against.
        Reader reader = new Reader(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
        assertCardShown(new RavKavReader().readCard(reader));
    }

    @Test
    public void posContactlessReadIsParsedForTheScreens() throws Exception {
        card(false);
        AidlRFCard rfCard = AidlRFCard.Stub.asInterface(new SimulatedTopwiseDevice(false).getRFIDReader());
        assertCardShown(new RavKavReader().readCard(rfCard));
    }
}
