/*
 * Robolectric tests that drive the card-reading screens from start to finish. Each test starts
 * logged in through TestSession, with NFC declared and enabled. Most tests insert a
 * SimulatedCalypsoCard built from fixed record hex. The card reaches the app as an NFC tag,
 * through a USB permission broadcast, or through the POS terminal's device service. Each test then
 * checks which activity, fragment, dialog or error the app shows. The @After method removes the
 * card so that no test sees a card from another test.
 */
package co.evmetec.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.TestSession;
import co.evmetec.sdk.fragment.AddRavkavFragment;
import co.evmetec.sdk.hravkav.CardData;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.hravkav.ShadowSimulatedIsoDep;
import co.evmetec.sdk.hravkav.TransferContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;


import java.util.function.BooleanSupplier;

import simcard.SimulatedCalypsoCard;

/**
 * From the logged-in main screen a card is read by each reader and its contents are shown as the
 * parser computes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimulatedIsoDep.class)
public class CardReadFlowTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Declares the NFC feature so that the adapter lookup below and the screens find NFC
        // hardware.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Each test begins with a newly logged-in user, because TestSession uses a fresh phone
        // number for every login.
        TestSession.login(app);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // Drops any activity that the login started, so that peekNextStartedActivity later sees
        // only what the card read starts.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void removeCard() {
        // Inserting null removes the card for the following test.
        SimulatedCalypsoCard.insert(null);
    }

    /**
     * Serial 987654321, valid until day 12000 since 1997; a monthly pass (ETT 20, days 10000-10030)
     * and stored value (ETT 60, 25.00 on its counter), each with an event of version 1 (a load,
     * code 13, by device 4090).
     */
    private static SimulatedCalypsoCard card(String contract2) {
        return card(contract2, "20621B9BFD308337FA61012000000207FD000000000000000000000000");
    }

    private static SimulatedCalypsoCard card(String contract2, String event1) {
        // Two records are added under 0x4C and two under 0x44. The contract2 and event1 parameters
        // let a test swap the second contract or the first event while the rest stays as the
        // javadoc above describes.
        SimulatedCalypsoCard card = new SimulatedCalypsoCard(987654321L)
                .record(0x3C, "0000000000000001770000000000000000000000000000000000000000")
                .record(0xCC, "0000000009C40000000000000000000000000000000000000000000000")
                .record(0x4C, "0C77818029C3C1900112272E0240000000000000000000000000000000")
                .record(0x4C, contract2)
                .record(0x44, event1)
                .record(0x44, "2064039BFD308337FA6101200000000000000000000000000000000000");
        // The USB and POS tests never hand the card to the app, so the reader finds it through
        // this insert.
        SimulatedCalypsoCard.insert(card);
        return card;
    }

    private static SimulatedCalypsoCard card() {
        // The default second contract is the stored-value contract described in the javadoc above.
        return card("0E6B818068C9C190010024000000000000000000000000000000000000");
    }

    /** The screen the reader opened, with the card contents as RavKavParser computed them. */
    private <T extends Activity> void assertCardShown(Class<T> screen) throws Exception {
        // The reader starts the card screen asynchronously, so the test waits for the started
        // intent before taking it.
        TestSession.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The recorded intent is replayed into an activity build, because Robolectric only records
        // startActivity and launches nothing.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ViewGroup rows = activity.findViewById(R.id.validContractsRecycler);
        // Rows are filled after setup, so the test waits for the first child before counting.
        TestSession.await(() -> rows.getChildCount() > 0);

        // The expected row titles come from the parsed card carried in the intent, so the test
        // compares the display against the parser's own names.
        CardData card = intent.getParcelableExtra("hRavkavCard");
        assertEquals("987654321", text(activity, R.id.cardContentID));
        assertEquals(app.getString(R.string.rk_profileAnonymous), text(activity, R.id.cardContentProfile1));
        assertEquals(app.getString(R.string.rk_valid_thru_format, "09/11/29"), text(activity, R.id.cardexpireDate));
        assertEquals(3, rows.getChildCount()); // two rows and their divider
        TransferContract monthly = card.contracts.get(0);
        TransferContract storedValue = card.contracts.get(1);
        // Indices 0 and 2 skip the divider at index 1.
        assertRow(rows.getChildAt(0), monthly.getContractName(app), "19.05.2024 – 18.06.2024");
        assertRow(rows.getChildAt(2), storedValue.getContractName(app), RavKavParser.getCounterText(app, storedValue));
        // Pins the counter format itself, not only agreement between the row and the parser: the
        // 25.00 balance renders as ₪25.
        assertEquals("₪25", RavKavParser.getCounterText(app, storedValue));
    }

    private static void assertRow(View row, String title, String balance) {
        assertEquals(title, ((TextView) row.findViewById(R.id.plan_title)).getText().toString());
        TextView planBalance = row.findViewById(R.id.plan_balance);
        assertEquals(balance, planBalance.getText().toString());
        assertTrue(planBalance.isEnabled()); // the contract has an event
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private HOMainActivity mainScreen() throws Exception {
        HOMainActivity main = Robolectric.buildActivity(HOMainActivity.class).setup().get();
        // The waiting view may appear only after setup, so the test waits for it before asserting
        // that it is visible.
        TestSession.await(() -> main.findViewById(R.id.readWaitingContainer) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.readWaitingContainer).getVisibility());
        return main;
    }

    @Test
    public void phoneNfcCardIsShown() throws Exception {
        HOMainActivity main = mainScreen();
        // tagFor wraps the card as an NFC tag; the reader then talks to the IsoDep shadow
        // registered in @Config.
        shadowOf(NfcAdapter.getDefaultAdapter(main)).dispatchTagDiscovered(ShadowSimulatedIsoDep.tagFor(card()));
        assertCardShown(RKActivity.class);
    }

    @Test
    public void studentContractRowNamesItsProfile() throws Exception {
        HOMainActivity main = mainScreen();
        // card()'s stored value, sold to profile 10, which the catalogue names Student
        SimulatedCalypsoCard student = card("0E6B818068C9C19001100A900000000000000000000000000000000000");
        shadowOf(NfcAdapter.getDefaultAdapter(main)).dispatchTagDiscovered(ShadowSimulatedIsoDep.tagFor(student));
        TestSession.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        RKActivity activity = Robolectric.buildActivity(RKActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewGroup rows = activity.findViewById(R.id.invalidContractsRecycler); // not the anonymous owner's to use
        TestSession.await(() -> rows.getChildCount() > 0);
        String description = ((TextView) rows.getChildAt(0).findViewById(R.id.plan_profile_and_description)).getText().toString();
        // Only the prefix is checked, and the full description is passed as the failure message.
        assertTrue(description, description.startsWith("Student "));
    }

    @Test
    public void contractThatDoesNotParseShowsInvalidCard() throws Exception {
        HOMainActivity main = mainScreen();
        // Only the second contract differs from card(); this test expects the parser to reject it.
        SimulatedCalypsoCard bad = card("0E6B818008C9C190010025800000000000000000000000000000000000");
        shadowOf(NfcAdapter.getDefaultAdapter(main)).dispatchTagDiscovered(ShadowSimulatedIsoDep.tagFor(bad));
        View error = main.findViewById(R.id.cardErrorContainer);
        // The error view already exists here and only turns visible after the read, so the test
        // waits on its visibility rather than its presence.
        TestSession.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.rk_card_error_invalid), ((TextView) error.findViewById(R.id.subtitle)).getText().toString());
        // A failed read must not start any card screen.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void eventCode15ShowsBlockedCard() throws Exception {
        HOMainActivity main = mainScreen();
        // The contracts are the same as in card(); only the first event differs, and it is the one
        // the test name gives as code 15.
        SimulatedCalypsoCard blocked = card("0E6B818068C9C190010024000000000000000000000000000000000000",
                "20621F9BFD308337FA61012000000207FD000000000000000000000000");
        shadowOf(NfcAdapter.getDefaultAdapter(main)).dispatchTagDiscovered(ShadowSimulatedIsoDep.tagFor(blocked));
        // await returns quietly once its time runs out, so the assertion that follows is what
        // fails if the dialog never appears.
        TestSession.await(() -> main.getSupportFragmentManager().findFragmentByTag("cardIsBlocked") != null);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("cardIsBlocked") != null);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void usbReaderCardIsShown() throws Exception {
        // The card is inserted before the screen opens, so it is already in place when the
        // permission broadcast triggers the USB read.
        card();
        // A blank UsbDevice is enough, since the test sets none of its fields.
        UsbDevice reader = Shadow.newInstanceOf(UsbDevice.class);
        mainScreen();
        // The user grants the reader: Android answers the permission request with this broadcast.
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, reader).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertCardShown(RKActivity.class);
    }

    @Test
    public void posTerminalCardIsShown() throws Exception {
        // ShadowMediaPlayer needs media info for each data source before prepare; this provider
        // answers for every source, so any player the POS screen prepares can do so.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Makes the app see a Topwise terminal whose device service binds to the simulated device.
        TestSession.posTerminal(app);
        card();
        // The POS main screen starts the read itself, with no tag or broadcast sent by the test.
        Robolectric.buildActivity(POSKehilotMainActivity.class).setup();
        assertCardShown(POSKehilotRKActivity.class);
    }

    @Test
    public void phoneWithoutNfcGetsThePrepaidScreens() throws Exception {
        // Both the package feature and the adapter hardware are turned off, overriding setUp, so
        // the main screen sees a phone without NFC.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        ShadowNfcAdapter.setNfcHardwareExists(false);
        HOMainActivity main = Robolectric.buildActivity(HOMainActivity.class).setup().get();
        TestSession.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) != null);
        // Without NFC, the main content is AddRavkavFragment rather than the read-waiting view.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) instanceof AddRavkavFragment);
    }

    @Test
    public void posTerminalWhoseDeviceServiceIsMissingClosesQuietly() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowBuild.setManufacturer("topwise"); // a terminal whose device service is not installed, so the bind fails
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true); // as Android answers unbinding what was never bound
        // Runs the full lifecycle through destroy and asserts nothing, so the test passes as long
        // as no exception escapes.
        Robolectric.buildActivity(POSKehilotMainActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void usbCardThatDoesNotParseLeavesThePrepaidScreensShown() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        ShadowNfcAdapter.setNfcHardwareExists(false);
        // Uses the same rejected second contract as contractThatDoesNotParseShowsInvalidCard, but
        // this time it is read over USB.
        card("0E6B818008C9C190010025800000000000000000000000000000000000");
        HOMainActivity main = Robolectric.buildActivity(HOMainActivity.class).setup().get();
        TestSession.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) != null);
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, Shadow.newInstanceOf(UsbDevice.class)).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The failed read shows only in the log. The test looks for a
        // RavKavParser.ContractException logged under HOMainActivity as proof that the card was
        // read and rejected.
        BooleanSupplier readUnparsed = () -> ShadowLog.getLogsForTag("HOMainActivity").stream()
                .anyMatch(log -> log.throwable instanceof RavKavParser.ContractException);
        TestSession.await(readUnparsed);
        // Checked again because await does not fail on its own.
        assertTrue(readUnparsed.getAsBoolean());
        // The prepaid fragment stays in place and no card screen starts.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) instanceof AddRavkavFragment);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }
}
