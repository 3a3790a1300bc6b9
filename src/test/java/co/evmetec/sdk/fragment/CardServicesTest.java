package co.evmetec.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvovel.calypso.RavKavReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.TestSession;
import co.evmetec.sdk.activity.RKActivity;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.hravkav.ShadowSimulatedIsoDep;
import co.evmetec.sdk.network.v1.AcademicProfile;
import co.evmetec.sdk.network.v1.models.Card;
import co.evmetec.sdk.repository.DataRepository;
import simcard.SimulatedCalypsoCard;
import simcard.SimulatedTopwiseDevice;
import stubs.server.StandInServer;

/** The card services of the contents screen, on a card read from stubs/ravkav-card.txt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimulatedIsoDep.class)
public class CardServicesTest {
    /**
     * Milliseconds in one day, used to turn clock differences into whole day counts for the card's
     * day fields.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Serial in the dump's "serial" line; card() swaps that line for the serial field, and the
     * pre-order and upload checks use this constant.
     */
    private static final long SERIAL = 123456789L;
    /**
     * Origin of the card's dates in milliseconds: day fields get whole days since this instant,
     * and the event field gets seconds since it.
     */
    private static final long JAN_1_1997 = 852076800000L;
    /**
     * These three records are found in the dump by exact text match in card(), so each must match
     * the dump's text digit for digit, in upper case.
     */
    private static final String ENVIRONMENT = "0000000000000001770000000000000000000000000000000000000000";
    private static final String MONTHLY = "0C77818029C3C1900112272E0240000000000000000000000000000000";
    private static final String EVENT = "00621B9BFD308337FA61012000000207FD000000000000000000000000";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<RKActivity> controller;
    /**
     * Serial that the next card() call writes. JUnit builds a new instance for each test, so it
     * starts at SERIAL every time; the coupons test changes it before reading a second card.
     */
    private long serial = SERIAL;

    /** The record with `length` bits from `bit` on set to value. */
    private static String set(String hex, int bit, int length, long value) {
        // Bits are counted from the record's most significant bit, so the shift from the low end
        // is total bits minus start minus length. A 58-digit record has 232 bits, so bit 63 with
        // length 14 gives a shift of 155.
        int shift = hex.length() * 4 - bit - length;
        // Builds `length` ones and moves them into place; length 3 with shift 4 gives binary
        // 1110000.
        BigInteger mask = BigInteger.ONE.shiftLeft(length).subtract(BigInteger.ONE).shiftLeft(shift);
        // The field is cleared and the value is ORed in. The value is not masked, so it must be
        // non-negative and fit in `length` bits.
        BigInteger record = new BigInteger(hex, 16).andNot(mask).or(BigInteger.valueOf(value).shiftLeft(shift));
        // Zero-padded to the input's digit count and in upper case, so the result has the same
        // form as the record it replaces in the dump text.
        return String.format("%0" + hex.length() + "X", record);
    }

    /**
     * The card, inserted, with its monthly pass (the catalogue's predefined contract 142) loaded
     * yesterday and the card valid for `days`.
     */
    private SimulatedCalypsoCard card(long days) throws Exception {
        // A profile day count of 0 leaves the profile fields untouched, and 142 goes into the
        // pass's predefined-contract field.
        return card(days, 0, 142);
    }

    private SimulatedCalypsoCard card(long days, long profileDaysAgo, int predefined) throws Exception {
        // This form fixes the profile code at 19.
        return card(days, 19, profileDaysAgo, predefined);
    }

    /**
     * The same card, its holder's, with a profile (19: student) that ended `profileDaysAgo` days ago (ends
     * later if negative) unless 0 and the pass's predefined contract.
     */
    private SimulatedCalypsoCard card(long days, int profile, long profileDaysAgo, int predefined) throws Exception {
        // Every date comes from this single clock reading, so the validity end, the profile end
        // and the event time agree. If now is 10000 whole days after JAN_1_1997, days 365 puts
        // 10365 into the 14 bits at 63, and days -3 puts 9997, a card that ran out three days ago.
        long now = System.currentTimeMillis();
        String environment = set(ENVIRONMENT, 63, 14, (now - JAN_1_1997) / DAY + days);
        // Zero means no profile, and the environment keeps the dump's profile fields.
        if (profileDaysAgo != 0) {
            // Sets three fields in turn: 30 bits at 156 (the same number the student test later
            // types as the id), the 6-bit profile code at 186 and its 14-bit end day at 192.
            // profileDaysAgo -365 puts that end a year ahead.
            environment = set(set(set(environment, 156, 30, 123456782), 186, 6, profile), 192, 14, (now - JAN_1_1997) / DAY - profileDaysAgo);
        }
        // The records are swapped by plain text replacement, so a record not found verbatim stays
        // as it is in the dump. The serial line changes only when the serial field differs from
        // SERIAL.
        String text = new String(Files.readAllBytes(Paths.get("stubs/ravkav-card.txt")))
                .replace(MONTHLY, set(MONTHLY, 106, 14, predefined))
                .replace(EVENT, set(EVENT, 54, 30, (now - DAY - JAN_1_1997) / 1000)) // its first use
                .replace(ENVIRONMENT, environment).replace("serial " + SERIAL, "serial " + serial);
        // The patched dump goes to a new temporary file because load takes a path.
        Path file = Files.createTempFile("card", ".txt");
        Files.write(file, text.getBytes());
        SimulatedCalypsoCard card = SimulatedCalypsoCard.load(file.toString());
        SimulatedCalypsoCard.insert(card);
        return card;
    }

    /** Logs in, reads the card and opens the contents screen with it as the main screen does. */
    private RKActivity contents(SimulatedCalypsoCard card) throws Exception {
        TestSession.login(app);
        // Every file descriptor given to the media player is mapped to the data source "sound",
        // and media info is registered for it, so ShadowMediaPlayer can prepare any sound the
        // screen plays instead of rejecting an unregistered source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "sound");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("sound"), new ShadowMediaPlayer.MediaInfo());
        // The card is read on the test thread through a tag bound to the simulated card, and its
        // parsed bundle becomes the intent's extras.
        Intent intent = new Intent(app, RKActivity.class)
                .putExtras(RavKavParser.toBundle(new RavKavReader().readCard(ShadowSimulatedIsoDep.tagFor(card))));
        // setup() takes the activity through create, start, resume and visible. Each call replaces
        // the controller, which tearDown destroys.
        controller = Robolectric.buildActivity(RKActivity.class, intent).setup();
        return controller.get();
    }

    /** The view under `root` showing the text, or null. */
    private static View withText(View root, String text) {
        // contentEquals compares characters, so styled or spanned text still matches a plain
        // string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        // Searches depth first in child order and returns the first match. For a view that is not
        // a ViewGroup the loop ends at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for the view to show and clicks it. */
    private static void click(RKActivity activity, int id) throws InterruptedException {
        // findViewById is repeated at each step because the view may not exist until the screen's
        // fragment is attached.
        TestSession.await(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        // Checked again after the wait, so a view that never showed fails here rather than being
        // clicked.
        assertTrue(activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
    }

    private static Fragment shown(RKActivity activity) {
        // The fragment now in the activity's main content container, which the tests check by
        // type.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment);
    }

    @After
    public void tearDown() {
        // Only the activity from the last contents() call is held, so a test that opens a second
        // one destroys the first itself.
        if (controller != null) controller.pause().stop().destroy();
        // Inserting null after each test keeps one test's card from being read by the next.
        SimulatedCalypsoCard.insert(null);
    }

    @Test
    public void contractLoadedYesterdayIsCancelledWrittenAndReceipted() throws Exception {
        // The simulated POS terminal keeps what it prints in device.printed, which the receipt
        // checks read.
        SimulatedTopwiseDevice device = TestSession.posTerminal(app);
        RKActivity activity = contents(card(365));
        click(activity, R.id.cancel_contract);
        click(activity, R.id.cancel_contract_action);

        // The cancellation writes through the card write screen tagged cardWriteFragment, and its
        // final step must be 5.
        assertEquals(5, writeStep(activity, "cardWriteFragment"));
        // Waits for at least two prints, then asserts exactly two so that an extra print fails the
        // test.
        TestSession.await(() -> device.printed.size() >= 2);
        assertEquals(2, device.printed.size()); // the cancellation receipt and the value left
        assertEquals("Stand-in POS 1", HORavKavSdk.getInstance().getRepository().getReceipt().getValue().posName);
    }

    @Test
    public void cancellationRefusedShowsTheServersReason() throws Exception {
        // With profile days 0 and predefined 0, no profile fields are written and the pass carries
        // contract 0 in its predefined field.
        RKActivity activity = contents(card(365, 0, 0)); // a pass the catalogue lacks
        click(activity, R.id.cancel_contract);
        click(activity, R.id.cancel_contract_action);
        // The server's refusal reason must show as text somewhere in the window.
        TestSession.await(() -> withText(activity.getWindow().getDecorView(), "contract not found") != null);
        assertTrue(withText(activity.getWindow().getDecorView(), "contract not found").isShown());
    }

    /** The step the card write screen `tag` shows once written or failed (its nested fragment's writeType). */
    private static int writeStep(RKActivity activity, String tag) throws InterruptedException {
        TestSession.await(() -> {
            // Each poll runs the main looper for 100 ms of virtual time, so the step's animation
            // advances and the nested fragment can be replaced.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the written step's animation
            Fragment screen = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // The step is a child fragment of the write screen, so it is looked up through the
            // screen's child manager; either one may be missing while the screen loads.
            Fragment step = screen == null ? null : screen.getChildFragmentManager().findFragmentByTag("cardWriteFragmentWriting");
            // A writeType of 2 or less counts as still in progress and keeps the wait going.
            return step != null && step.getArguments().getInt("writeType") > 2 && step.getArguments().getInt("writeType") != 12; // 12: a pre-order writing
        });
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag(tag);
        Fragment step = screen == null ? null : screen.getChildFragmentManager().findFragmentByTag("cardWriteFragmentWriting");
        // Returns 0 when no step is found, so an assertEquals against 5 fails with a number
        // instead of a null pointer.
        return step == null ? 0 : step.getArguments().getInt("writeType");
    }

    @Test
    public void cardExpiringSoonIsRenewedAndWritten() throws Exception {
        // Ten days of validity left gives the about-to-expire message.
        renewedAndWritten(10, R.string.rk_ravkav_about_to_expire_message);
    }

    @Test
    public void cardExpiredLatelyIsRenewedAndWritten() throws Exception {
        // A card that ran out three days ago gives the expired message; both cases go through the
        // same renewal.
        renewedAndWritten(-3, R.string.rk_ravkav_expired_message);
    }

    /** A card valid for `days` offers renewal with the message; its Renew writes the card. */
    private void renewedAndWritten(long days, int message) throws Exception {
        TestSession.posTerminal(app);
        RKActivity activity = contents(card(days));
        // The snackbar's message and its action are siblings, so the action is found through the
        // message view's parent.
        TestSession.await(() -> withText(activity.getWindow().getDecorView(), activity.getString(message)) != null);
        ((View) withText(activity.getWindow().getDecorView(), activity.getString(message))
                .getParent()).findViewById(R.id.snackbar_action).performClick();

        // Renewal writes through its own container screen, looked up by its tag.
        assertEquals(5, writeStep(activity, "cardRenewalContainerFragment"));
    }

    @Test
    public void personalCardReadBeforeTheStoreShowsItsProfileAndDescriptions() throws Exception {
        // Profile code 10 with an end day 365 days ahead, and the pass with contract 142.
        RKActivity activity = contents(card(365, 10, -365, 142));
        // Waits for both the profile label and the pass description, which can arrive at different
        // times.
        TestSession.await(() -> "Student".contentEquals(((TextView) activity.findViewById(R.id.cardContentProfile1)).getText())
                && withText(activity.getWindow().getDecorView(), "Regular Monthly pass") != null);
        assertEquals("Student", ((TextView) activity.findViewById(R.id.cardContentProfile1)).getText().toString());
        assertNotNull(withText(activity.getWindow().getDecorView(), "Regular Monthly pass"));
    }

    @Test
    public void couponsOfTheCardAreListedWithTheirAgencies() throws Exception {
        RKActivity activity = contents(card(365));
        // Opening the coupons replaces the content fragment with CouponsFragment, which lists each
        // coupon with its agency name.
        click(activity, R.id.card_content_coupon_container);
        View root = activity.getWindow().getDecorView();
        TestSession.await(() -> withText(root, "Dan") != null);
        assertTrue(shown(activity) instanceof CouponsFragment);
        assertNotNull(withText(root, "City coupon"));

        // The first activity is destroyed here because contents() replaces the controller and
        // tearDown destroys only the latest one.
        controller.pause().stop().destroy();
        // card() reads the serial field, so the next card carries this serial.
        serial = 987654321L; // a card the stand-in holds no coupons for
        RKActivity other = contents(card(365));
        assertTrue(TestSession.await(HORavKavSdk.getInstance().getRepository().fetchCoupons(serial)).isEmpty());
        assertFalse(other.findViewById(R.id.card_content_coupon_container).isShown());
    }

    @Test
    public void onePreOrderIsLoadedOntoTheCardAndCompleted() throws Exception {
        TestSession.posTerminal(app);
        TestSession.login(app);
        // One pre-order, for contract 2, on the card's serial. The test clicks nothing after the
        // container, so this single order is loaded by that click alone.
        TestSession.preOrder(SERIAL, 2);
        RKActivity activity = contents(card(365));
        click(activity, R.id.card_content_pre_orders_container);

        TestSession.await(() -> pending().isEmpty());
        assertTrue(pending().isEmpty());
    }

    /** The card's pre-orders the stand-in still holds as pending. */
    private static List<Card> pending() {
        try {
            // The call runs synchronously on the calling thread; the repository is cast to
            // DataRepository to reach its network API.
            return ((DataRepository) HORavKavSdk.getInstance().getRepository()).getNetwork().api
                    .getPreOrderContract(SERIAL).execute().body().data.preorders;
        } catch (IOException e) {
            // Wrapped as an AssertionError so the helper can be used inside await lambdas, which
            // cannot throw the checked IOException.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theChosenOfSeveralPreOrdersIsLoadedOntoTheCardAndCompleted() throws Exception {
        TestSession.posTerminal(app);
        TestSession.login(app);
        // Two pre-orders, for contracts 2 and 3, so the screen shows PrePaidFragment with a list
        // to choose from.
        TestSession.preOrder(SERIAL, 2, 3);
        RKActivity activity = contents(card(365));
        click(activity, R.id.card_content_pre_orders_container);
        TestSession.await(() -> shown(activity) instanceof PrePaidFragment
                && ((ListView) activity.findViewById(R.id.pre_paid_list)).getCount() == 2);
        ListView list = activity.findViewById(R.id.pre_paid_list);
        // The adapter builds a new row view for position 0, and clicking its charge button loads
        // the first listed order, contract 2.
        list.getAdapter().getView(0, null, list).findViewById(R.id.action_charge).performClick();

        assertEquals(5, writeStep(activity, "cardWriteFragment"));
        TestSession.await(() -> pending().size() == 1);
        assertEquals("3", pending().get(0).number); // the order of contract 2 is completed
        HORavKavSdk.getInstance().getRepository().completePreOrder(pending().get(0).contentId); // none left for the others
        TestSession.await(() -> pending().isEmpty());
    }

    @Test
    public void expiredStudentProfileIsRenewedWithItsDocumentsUploaded() throws Exception {
        // The camera feature and permission let the document buttons offer the camera as a source.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The three-argument form: profile 19 whose end day was 10 days ago, with contract 142.
        RKActivity activity = contents(card(365, 10, 142));
        View root = activity.getWindow().getDecorView();
        // The renew action sits beside the expired message in the student snackbar and is found
        // through the message's parent.
        TestSession.await(() -> withText(root, activity.getString(R.string.rk_student_renewal_expired)) != null);
        ((View) withText(root, activity.getString(R.string.rk_student_renewal_expired)).getParent())
                .findViewById(R.id.student_snackbar_renew_text).performClick();
        TestSession.await(() -> shown(activity) instanceof StudentRenewalFragment && activity.findViewById(R.id.first_name) != null);

        ((EditText) activity.findViewById(R.id.first_name)).setText("Dana");
        ((EditText) activity.findViewById(R.id.last_name)).setText("Levi");
        ((EditText) activity.findViewById(R.id.id_number)).setText("123456782");
        // Focusing the birth date opens a date dialog; the looper is idled so it shows, then its
        // positive button accepts the date it shows.
        activity.findViewById(R.id.birth_date).requestFocus();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Focusing the academy field opens a choice whose entries are found by their text.
        activity.findViewById(R.id.academy).requestFocus();
        TestSession.await(() -> withText(root, "Hebrew University") != null);
        withText(root, "Hebrew University").performClick();
        TestSession.await(() -> activity.findViewById(R.id.academy) != null
                && "Hebrew University".contentEquals(((EditText) activity.findViewById(R.id.academy)).getText()));

        // two documents by the camera, the student card from the gallery
        Uri photo = Uri.parse("content://photos/1");
        // The content resolver serves three bytes for this Uri, which is what the gallery result
        // returns.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // Each button opens a source dialog. Only for the student card is position 1 clicked (the
        // gallery); the other two accept the dialog's default (the camera).
        for (int button : new int[]{R.id.button_identification, R.id.button_academic_confirmation, R.id.button_student_card}) {
            click(activity, button);
            ShadowLooper.idleMainLooper();
            // The source dialog is an appcompat AlertDialog, unlike the framework dialogs above.
            android.support.v7.app.AlertDialog source = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            if (button == R.id.button_student_card) source.getListView().performItemClick(null, 1, 1);
            source.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The reply depends on the request: a GET_CONTENT request gets the Uri as its data,
            // and any other request gets a 40×30 bitmap in the "data" extra, as a camera returns a
            // thumbnail.
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent.ACTION_GET_CONTENT.equals(request.getAction())
                    ? new Intent().setData(photo) : new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        }
        TestSession.await(() -> {
            synchronized (StandInServer.class) { // the stand-in's lock on its uploads
                return StandInServer.uploads.keySet().stream().filter(path -> path.startsWith("/uploads/" + SERIAL + "/2025/")).count() == 3;
            }
        });
        // Sending asks for confirmation in a dialog, which is accepted with its positive button.
        click(activity, R.id.send_for_confirmation);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A confirmed request leads to the contract store, titled for students.
        TestSession.await(() -> shown(activity) instanceof ContractsStoreFragment);
        assertEquals(activity.getString(R.string.rk_select_contract_type_for_student), activity.getTitle().toString());
        AcademicProfile profile = ((DataRepository) HORavKavSdk.getInstance().getRepository()).getProfile();
        // The stored profile names the ended profile 19 as the one to extend and keeps the id
        // document's upload path.
        assertEquals(19, profile.profileIdToExtendId);
        assertTrue(profile.idDocName.endsWith("/" + SERIAL + "/2025/idDoc.jpg"));
        // Popping the renewal entry inclusively returns to the contents screen, which clears the
        // stored profile.
        activity.getSupportFragmentManager().popBackStackImmediate("studentRenewal", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        assertNull(((DataRepository) HORavKavSdk.getInstance().getRepository()).getProfile()); // cleared on the contents screen
    }
}
